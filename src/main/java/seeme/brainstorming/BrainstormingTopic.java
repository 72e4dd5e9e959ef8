/*
 * A topic of a session: read-only text and an ACTIVE or INACTIVE state; the test expects ACTIVE
 * shown as acceptsCards.
 */
package seeme.brainstorming;

public class BrainstormingTopic extends BrainstormingObject {

	public enum TopicState {
		ACTIVE, INACTIVE
	}

	private String text;
	private TopicState state;

	public String getText() {
		return text;
	}

	public TopicState getState() {
		return state;
	}
}
