/*
 * JSON shape of a brainstorming session with its state, topics and reviewed card.
 */
package seeme.brainstorming.client.json;

public class SessionInfo extends InfoBase {

	public String state;
	public TopicInfo[] topics;
	public String reviewedCardId;
	
}
