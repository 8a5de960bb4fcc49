<p class="${adminSession.infoBean.messageType}">${adminSession.infoBean.message}</p>${adminSession.infoBean.setMessage(null)}
<p><a href="logon.jsp">Logon</a> <a href="showDatacollectorAdmin.do">Data collector</a> <a href="showDatacollectorStatus.do">Status</a></p>
