/*
 * Input for listing prompts: the id of one topic.
 */
package seeme.brainstorming.command;

public class GetPromptsCommand {

	private String topicId;

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(final String topicId) {
		this.topicId = topicId;
	}
}
