/*
 * Holds one topic's prompts as given; the list may be null, which the test expects shown as no
 * prompts.
 */
package seeme.brainstorming.command;

import java.util.List;

import seeme.brainstorming.BrainstormingPrompt;

public class GetPromptsResult {

	private final List<BrainstormingPrompt> prompts;

	public GetPromptsResult(final List<BrainstormingPrompt> prompts) {
		this.prompts = prompts;
	}

	public List<BrainstormingPrompt> getPrompts() {
		return prompts;
	}
}
