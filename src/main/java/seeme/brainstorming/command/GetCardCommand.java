/*
 * Input for fetching one card: the card id together with the id of the session the card is looked
 * up in.
 */
package seeme.brainstorming.command;

public class GetCardCommand {

	private String sessionId;
	private String cardId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(final String cardId) {
		this.cardId = cardId;
	}
}
