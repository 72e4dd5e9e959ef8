<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${bundle["title"]}</title>
</head>
<body>
<h1>${bundle["title"]}</h1>
<p>${bundle["home.intro"]}</p>
<form method="post" action="./">
<input type="hidden" name="action" value="join">
<label>${bundle["home.sessionkey"]} <input type="text" name="sessionkey" autofocus></label>
<button type="submit">${bundle["home.join"]}</button>
</form>
</body>
</html>
