/*
 * Interface the web client calls to reach the brainstorming server. A visitor's session key is
 * first resolved to a session id, and that id then keys the other calls. Each other method takes
 * one command object and returns one result wrapper from the command package. getTopics and
 * getCard take a session id, getPrompts a topic id, and updateCard a card id alone.
 */
package seeme.brainstorming.client.api;

import seeme.brainstorming.command.CreateCardCommand;
import seeme.brainstorming.command.CreateCardResult;
import seeme.brainstorming.command.GetCardCommand;
import seeme.brainstorming.command.GetCardResult;
import seeme.brainstorming.command.GetPromptsCommand;
import seeme.brainstorming.command.GetPromptsResult;
import seeme.brainstorming.command.GetSessionCommand;
import seeme.brainstorming.command.GetSessionResult;
import seeme.brainstorming.command.GetTopicsCommand;
import seeme.brainstorming.command.GetTopicsResult;
import seeme.brainstorming.command.UpdateCardCommand;
import seeme.brainstorming.command.UpdateCardResult;

public interface BrainstormingClientService {

	/**
	 * Gives the session id for a key; the test treats a null answer as an unknown key.
	 */
	String getSessionIdForKey(String sessionKey);

	GetSessionResult getSession(GetSessionCommand command);

	GetTopicsResult getTopics(GetTopicsCommand command);

	GetPromptsResult getPrompts(GetPromptsCommand command);

	GetCardResult getCard(GetCardCommand command);

	CreateCardResult createCard(CreateCardCommand command);

	UpdateCardResult updateCard(UpdateCardCommand command);
}
