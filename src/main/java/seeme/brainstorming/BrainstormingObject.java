/*
 * Common base of sessions, topics, prompts and cards: a string id and a list of key/value string
 * pairs. The list and Property have getters only, so the tests fill them by reading JSON.
 */
package seeme.brainstorming;

import java.util.List;

public class BrainstormingObject {

	private String id;
	private List<Property> properties;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public static class Property {

		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}
}
