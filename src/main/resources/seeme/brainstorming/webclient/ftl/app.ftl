<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${bundle["title"]}</title>
</head>
<body>
<h1>${bundle["title"]}</h1>
<p>${bundle["app.joined"]}</p>
<a href="?logout">${bundle["app.logout"]}</a>
</body>
</html>
