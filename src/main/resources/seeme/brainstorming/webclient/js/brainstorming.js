angular.module('brainstorming', []).controller('SessionController', ['$scope', '$http', function ($scope, $http) {
	$scope.form = {comment: '', cards: {}};

	$http.get('service', {params: {action: 'sessionInfo'}}).then(function (response) {
		$scope.session = response.data;
		if ($scope.session.reviewedCardId) {
			$http.get('service', {params: {action: 'cardInfo', cardId: $scope.session.reviewedCardId}}).then(function (response) {
				$scope.reviewed = response.data;
				$scope.form.comment = response.data.comment;
			});
		}
	});

	$scope.addCard = function (topic) {
		var text = ($scope.form.cards[topic.id] || '').trim();
		if (!text) {
			return;
		}
		$http.post('service?action=createCard', {text: text, topic: topic.id}).then(function (response) {
			topic.cards = (topic.cards || []).concat(response.data);
			$scope.form.cards[topic.id] = '';
		});
	};

	$scope.saveComment = function () {
		$http.put('service?action=updateCard', {id: $scope.reviewed.id, commentText: $scope.form.comment}).then(function (response) {
			$scope.reviewed.comment = response.data.commentText;
		});
	};
}]);
