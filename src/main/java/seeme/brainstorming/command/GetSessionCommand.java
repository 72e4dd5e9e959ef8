/*
 * Input for getSession: the id of the session to fetch.
 */
package seeme.brainstorming.command;

public class GetSessionCommand {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}
}
