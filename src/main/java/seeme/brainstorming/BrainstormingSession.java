/*
 * A session as the service returns it: one of three states and the id of its reviewed card, both
 * read-only.
 */
package seeme.brainstorming;

public class BrainstormingSession extends BrainstormingObject {

	public enum SessionState {
		CREATED, RUNNING, FINISHED
	}

	private SessionState state;
	private String reviewedCardId;

	public SessionState getState() {
		return state;
	}

	public String getReviewedCardId() {
		return reviewedCardId;
	}
}
