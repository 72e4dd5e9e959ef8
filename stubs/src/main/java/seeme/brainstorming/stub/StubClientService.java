/* Stand-in for the brainstorming server, which is not part of this project: sessions, their topics, prompts
 * and cards, kept in memory as read from the session file. */
package seeme.brainstorming.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import seeme.brainstorming.BrainstormingCard;
import seeme.brainstorming.BrainstormingPrompt;
import seeme.brainstorming.BrainstormingSession;
import seeme.brainstorming.BrainstormingTopic;
import seeme.brainstorming.client.api.BrainstormingClientService;
import seeme.brainstorming.command.*;

public class StubClientService implements BrainstormingClientService {

	public List<Session> sessions = new ArrayList<>();

	public static class Session extends BrainstormingSession {
		public String key;
		public List<Topic> topics = new ArrayList<>();
	}

	public static class Topic extends BrainstormingTopic {
		public List<BrainstormingPrompt> prompts = new ArrayList<>();
		public List<BrainstormingCard> cards = new ArrayList<>();
	}

	private Optional<Session> session(final String id) {
		return sessions.stream().filter(session -> session.getId().equals(id)).findFirst();
	}

	private Optional<Topic> topic(final String id) {
		return sessions.stream().flatMap(session -> session.topics.stream()).filter(topic -> topic.getId().equals(id)).findFirst();
	}

	private BrainstormingCard card(final Stream<Session> sessions, final String id) {
		return sessions.flatMap(session -> session.topics.stream()).flatMap(topic -> topic.cards.stream())
				.filter(card -> card.getId().equals(id)).findFirst().orElse(null);
	}

	public String getSessionIdForKey(final String sessionKey) {
		return sessions.stream().filter(session -> session.key.equals(sessionKey)).map(Session::getId).findFirst().orElse(null);
	}

	public GetSessionResult getSession(final GetSessionCommand command) {
		return new GetSessionResult(session(command.getId()).orElse(null));
	}

	public GetTopicsResult getTopics(final GetTopicsCommand command) {
		return new GetTopicsResult(session(command.getSessionId()).map(session -> new ArrayList<BrainstormingTopic>(session.topics)).orElse(null));
	}

	public GetPromptsResult getPrompts(final GetPromptsCommand command) {
		return new GetPromptsResult(topic(command.getTopicId()).map(topic -> topic.prompts).orElse(null));
	}

	public GetCardResult getCard(final GetCardCommand command) {
		return new GetCardResult(card(session(command.getSessionId()).stream(), command.getCardId()));
	}

	public CreateCardResult createCard(final CreateCardCommand command) {
		BrainstormingCard card = new BrainstormingCard();
		card.setId(UUID.randomUUID().toString());
		card.setText(command.getText());
		card.setCardType(command.getCardType());
		card.setCreator(command.getCreatorId());
		card.setTopic(command.getTopicId());
		topic(command.getTopicId()).orElseThrow(() -> new IllegalArgumentException("unknown topic " + command.getTopicId())).cards.add(card);
		return new CreateCardResult(card);
	}

	public UpdateCardResult updateCard(final UpdateCardCommand command) {
		BrainstormingCard card = card(sessions.stream(), command.getCardId());
		if (card != null && command.getPropertiesToUpdate().contains(CardProperty.CommentText)) {
			card.setCommentText(command.getCommentText());
		}
		return new UpdateCardResult(card);
	}
}
