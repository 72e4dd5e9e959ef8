/*
 * JSON shape of a topic: title, whether it accepts cards, and its prompts.
 */
package seeme.brainstorming.client.json;

public class TopicInfo extends InfoBase {

	public String title;
	public boolean acceptsCards;
	public PromptInfo[] prompts;
	
}
