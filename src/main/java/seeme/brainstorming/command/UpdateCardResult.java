/*
 * Holds, in a final field, the card updateCard returns.
 */
package seeme.brainstorming.command;

import seeme.brainstorming.BrainstormingCard;

public class UpdateCardResult {

	private final BrainstormingCard card;

	public UpdateCardResult(final BrainstormingCard card) {
		this.card = card;
	}

	public BrainstormingCard getCard() {
		return card;
	}
}
