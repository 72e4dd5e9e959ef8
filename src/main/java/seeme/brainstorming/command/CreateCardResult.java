/*
 * Holds, in a final field, the card createCard returns; null is not rejected.
 */
package seeme.brainstorming.command;

import seeme.brainstorming.BrainstormingCard;

public class CreateCardResult {

	private final BrainstormingCard card;

	public CreateCardResult(final BrainstormingCard card) {
		this.card = card;
	}

	public BrainstormingCard getCard() {
		return card;
	}
}
