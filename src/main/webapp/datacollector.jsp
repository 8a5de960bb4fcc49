<html><head><title>Data collector</title></head><body>
<%@ include file="message.jsp" %>
<table>
    <%@ include file="collector.jsp" %>
    <tr><td>Queues collecting (ms)</td><td>${form.map.queuesCollectInterval}</td></tr>
    <tr><td>Reconnection (ms, attempts)</td><td>${form.map.reconnectionInterval}</td><td>${form.map.reconnectionAttempts}</td></tr>
</table>
<form method="post" action="startStopDatacollector.do">
    Host <input name="host" value="localhost" /> Port <input name="port" value="7700" />
    Login <input name="login" /> Password <input type="password" name="password" />
    HSQLDB port <input name="dbPort" value="9001" />
    <input type="submit" name="action" value="start" /> <input type="submit" name="action" value="stop" />
</form>
</body></html>
