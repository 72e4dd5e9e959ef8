<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${bundle["title"]}</title>
<link rel="stylesheet" href="css/brainstorming.css">
</head>
<body>
<header><img src="images/logo.png" alt=""><h1>${bundle["title"]}</h1></header>
<p>${bundle["home.intro"]}</p>
<form method="post" action="./">
<input type="hidden" name="action" value="join">
<label>${bundle["home.sessionkey"]} <input type="text" name="sessionkey" autofocus></label>
<button type="submit">${bundle["home.join"]}</button>
</form>
</body>
</html>
