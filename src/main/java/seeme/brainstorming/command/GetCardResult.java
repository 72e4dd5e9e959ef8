/*
 * Holds the card getCard found; the test treats a null card as not in the session.
 */
package seeme.brainstorming.command;

import seeme.brainstorming.BrainstormingCard;

public class GetCardResult {

	private final BrainstormingCard card;

	public GetCardResult(final BrainstormingCard card) {
		this.card = card;
	}

	public BrainstormingCard getCard() {
		return card;
	}
}
