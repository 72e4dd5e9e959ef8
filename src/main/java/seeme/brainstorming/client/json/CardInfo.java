/*
 * JSON shape of a single card: its text and comment, plus the inherited id and properties.
 */
package seeme.brainstorming.client.json;

public class CardInfo extends InfoBase {

	public String text;
	public String comment;
}
