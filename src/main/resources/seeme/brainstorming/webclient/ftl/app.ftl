<!DOCTYPE html>
<html ng-app="brainstorming">
<head>
<meta charset="UTF-8">
<title>${bundle["title"]}</title>
<link rel="stylesheet" href="css/brainstorming.css">
<script src="js/angular.min.js"></script>
<script src="js/brainstorming.js"></script>
</head>
<body ng-controller="SessionController" ng-init='texts = {<#list ["reviewed", "comment", "save", "add"] as key>"${key}": "${bundle["app." + key]?js_string}"<#sep>, </#list>}'>
<header><img src="images/logo.png" alt=""><h1>${bundle["title"]}</h1><a href="?logout">${bundle["app.logout"]}</a></header>
<p>${bundle["app.joined"]}</p>
<div ng-include="'template/session.html'"></div>
</body>
</html>
