/*
 * Input for listing topics: the id of the session they belong to.
 */
package seeme.brainstorming.command;

public class GetTopicsCommand {

	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}
}
