<tr><td>ESB</td><td>${form.map.petalsHost}</td><td>${form.map.petalsPort}</td><td>${form.map.petalsUsername}</td></tr>
<tr><td>HSQLDB</td><td>${form.map.dbPath}</td><td>${form.map.dbPort}</td></tr>
