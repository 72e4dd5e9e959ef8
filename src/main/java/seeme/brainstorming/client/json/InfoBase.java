/*
 * Common JSON fields: the object's id and an optional key/value property map.
 */
package seeme.brainstorming.client.json;

import java.util.Map;

public abstract class InfoBase {

	public String id;
	public Map<String,String> properties;
}
