/*
 * Wraps the session getSession returned, stored as given in a final field; a null session is not
 * rejected.
 */
package seeme.brainstorming.command;

import seeme.brainstorming.BrainstormingSession;

public class GetSessionResult {

	private final BrainstormingSession session;

	public GetSessionResult(final BrainstormingSession session) {
		this.session = session;
	}

	public BrainstormingSession getSession() {
		return session;
	}
}
