/*
 * Holds one session's topics as given; the list is neither copied nor checked for null.
 */
package seeme.brainstorming.command;

import java.util.List;

import seeme.brainstorming.BrainstormingTopic;

public class GetTopicsResult {

	private final List<BrainstormingTopic> topics;

	public GetTopicsResult(final List<BrainstormingTopic> topics) {
		this.topics = topics;
	}

	public List<BrainstormingTopic> getTopics() {
		return topics;
	}
}
