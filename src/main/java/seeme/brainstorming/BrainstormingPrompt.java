/*
 * A prompt, fetched per topic: the inherited id and properties plus a read-only text.
 */
package seeme.brainstorming;

public class BrainstormingPrompt extends BrainstormingObject {

	private String text;

	public String getText() {
		return text;
	}
}
