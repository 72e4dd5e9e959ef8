/*
 * Input for changing a card: the card id, a new comment text, and a list of CardProperty names
 * saying which of the carried values to apply. The test expects a comment update to name exactly
 * CommentText.
 */
package seeme.brainstorming.command;

import java.util.List;

public class UpdateCardCommand {

	private String cardId;
	private String commentText;
	private List<CardProperty> propertiesToUpdate;

	public String getCardId() {
		return cardId;
	}

	public void setCardId(final String cardId) {
		this.cardId = cardId;
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(final String commentText) {
		this.commentText = commentText;
	}

	public List<CardProperty> getPropertiesToUpdate() {
		return propertiesToUpdate;
	}

	public void setPropertiesToUpdate(final List<CardProperty> propertiesToUpdate) {
		this.propertiesToUpdate = propertiesToUpdate;
	}
}
