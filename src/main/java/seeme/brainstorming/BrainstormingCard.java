/*
 * Plain card bean: text, comment text, card type, creator and topic as strings, beside the id and
 * properties it inherits. Every field has a getter and a setter, and none checks its value. The
 * tests fill it from JSON, which sets fields through these setters.
 */
package seeme.brainstorming;

public class BrainstormingCard extends BrainstormingObject {

	private String text;
	private String commentText;
	private String cardType;
	private String creator;
	private String topic;

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(final String commentText) {
		this.commentText = commentText;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(final String cardType) {
		this.cardType = cardType;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(final String creator) {
		this.creator = creator;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(final String topic) {
		this.topic = topic;
	}
}
