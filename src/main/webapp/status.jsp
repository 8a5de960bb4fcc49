<html><head><title>Status</title></head><body>
<%@ include file="message.jsp" %>
<table>
    <%@ include file="collector.jsp" %>
    <tr><td>HSQLDB version</td><td>${form.map.serverVersion}</td></tr>
    <tr><td>Started since</td><td>${form.map.startedDuration}</td></tr>
    <tr><td>Message exchanges, snapshots</td><td id="messagesCount">${form.map.messagesCount}</td><td id="messagesSnapshotCount">${form.map.messagesSnapshotCount}</td></tr>
</table>
</body></html>
