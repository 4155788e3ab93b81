<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>upload</title></head>
<body>
<p>file server: ${fileServerUrl}</p>
</body>
</html>
