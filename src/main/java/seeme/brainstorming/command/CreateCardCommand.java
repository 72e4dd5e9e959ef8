/*
 * Input for creating a card: its type, its creator's id, its text and the id of the topic it goes
 * in. All four are plain strings that are neither required nor checked here. The result comes back
 * as a CreateCardResult.
 */
package seeme.brainstorming.command;

public class CreateCardCommand {

	private String cardType;
	private String creatorId;
	private String text;
	private String topicId;

	public String getCardType() {
		return cardType;
	}

	public void setCardType(final String cardType) {
		this.cardType = cardType;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(final String creatorId) {
		this.creatorId = creatorId;
	}

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(final String topicId) {
		this.topicId = topicId;
	}
}
