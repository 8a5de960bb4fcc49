<html><head><title>Logon</title></head><body>
<%@ include file="message.jsp" %>
<form method="post" action="logon.do">
    <input type="hidden" name="nextUrl" value="${param.nextUrl.replace('"', '&quot;')}" />
    Host <input name="host" value="localhost" /> Port <input name="port" value="7700" />
    Login <input name="login" /> Password <input type="password" name="password" />
    <input type="submit" value="Logon" />
</form>
</body></html>
