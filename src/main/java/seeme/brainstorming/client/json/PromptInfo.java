/*
 * JSON shape of one prompt belonging to a topic: its text.
 */
package seeme.brainstorming.client.json;

public class PromptInfo extends InfoBase {

	public String text;
	
}
