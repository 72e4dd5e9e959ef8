package seeme.brainstorming.client.servlet;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import seeme.brainstorming.BrainstormingCard;
import seeme.brainstorming.BrainstormingObject;
import seeme.brainstorming.BrainstormingPrompt;
import seeme.brainstorming.BrainstormingSession;
import seeme.brainstorming.BrainstormingTopic;
import seeme.brainstorming.client.api.BrainstormingClientService;
import seeme.brainstorming.client.json.CardInfo;
import seeme.brainstorming.client.json.InfoBase;
import seeme.brainstorming.client.json.PromptInfo;
import seeme.brainstorming.client.json.SessionInfo;
import seeme.brainstorming.client.json.TopicInfo;
import seeme.brainstorming.command.CardProperty;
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

public class ServiceServlet extends HttpServlet {

	private static final long serialVersionUID = -3594857129241135784L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceServlet.class);
	private BrainstormingClientService service;
	private ObjectMapper mapper;
	private String sessionKey;

	/**
	 * The JAXB introspector makes the mapper follow JAXB annotations on the mapped classes when it
	 * reads and writes JSON.
	 */
	public ServiceServlet() {
		this.mapper = new ObjectMapper();
		AnnotationIntrospector introspector = new JaxbAnnotationIntrospector(mapper.getTypeFactory());
		mapper.setAnnotationIntrospector(introspector);
	}

	/**
	 * Reads the whole request body as text; an empty body gives "" rather than null, so callers
	 * check for both.
	 */
	public static String getBody(final HttpServletRequest request) throws IOException {

		String body = null;
		StringBuilder stringBuilder = new StringBuilder();

		final ServletInputStream inputStream = request.getInputStream();
		if (inputStream == null) {
			return null;
		}
		// Falls back to UTF-8 when the client sends no charset.
		String enc = request.getCharacterEncoding();
		if (enc == null) {
			enc = "UTF-8";
		}
		try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, enc))) {
			char[] charBuffer = new char[128];
			int bytesRead = -1;
			// Reads in 128-character chunks until the reader reports end of stream with -1.
			while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
				stringBuilder.append(charBuffer, 0, bytesRead);
			}

			body = stringBuilder.toString();
		}
		return body;
	}

	public void setService(BrainstormingClientService service) {
		this.service = service;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The service is null until the tracker delivers it, or after it goes away.
		if (service == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}

		HttpSession session = request.getSession();
		String sessionId = (String) session.getAttribute(BrainstormingServlet.SESSION_ID_ATTRIBUTE);

		if (sessionId == null && sessionKey == null) {
			LOGGER.debug("no session found for service");
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return;
		}
		
		// Auto-join through the configured key; the lookup result is stored even when it is null,
		// and the following check then answers 412.
		if (sessionId == null) {
			sessionId = service.getSessionIdForKey(sessionKey);
			session.setAttribute(BrainstormingServlet.SESSION_ID_ATTRIBUTE, sessionId);
		}

		if (sessionId == null) {
			LOGGER.debug("no session found for service");
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return;
		}

		String action = request.getParameter("action");
		action = action != null ? action.trim() : null;
		// 406 is used for a missing or blank action and for a missing card id.
		if (action == null || action.isEmpty()) {
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
			return;
		}

		Object info = null;

		// An unknown action, a missing session or a missing card leaves info null, and Jackson
		// writes the literal JSON "null".
		switch (action) {
		case "sessionInfo":
			info = createSessionInfo(sessionId);
			break;
		case "cardInfo":
			String cardId = request.getParameter("cardId");
			cardId = cardId != null ? cardId.trim() : null;
			if (cardId == null || cardId.isEmpty()) {
				response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
				return;
			}

			info = createCardInfo(sessionId, cardId);

		default:
			break;
		}

		// Content type and charset must be set before getWriter is called, or the UTF-8 encoding
		// would not apply to the writer.
		setupJSONResponse(request, response);

		response.getWriter().append(mapper.writeValueAsString(info));
	}

	/**
	 * Returns null when the service finds no card for this session and card id; doPut relies on
	 * this as its check that the card belongs to the joined session.
	 */
	private Object createCardInfo(String sessionId, String cardId) {
		GetCardCommand command = new GetCardCommand();
		command.setCardId(cardId);
		command.setSessionId(sessionId);
		GetCardResult cardResult = service.getCard(command);
		BrainstormingCard card = cardResult.getCard();
		if (card == null) {
			return null;
		}
		CardInfo info = new CardInfo();
		info.id = card.getId();
		info.text = card.getText();
		info.comment = card.getCommentText();
		return info;
	}

	/**
	 * Makes one service call for the session, one for its topics, then one per topic for its
	 * prompts.
	 */
	private SessionInfo createSessionInfo(String sessionId) {
		GetSessionCommand sessionCommand = new GetSessionCommand();
		sessionCommand.setId(sessionId);
		GetSessionResult sessionResult = service.getSession(sessionCommand);
		BrainstormingSession session = sessionResult.getSession();
		if (session == null) {
			return null;
		}
		GetTopicsCommand topicsCommand = new GetTopicsCommand();
		topicsCommand.setSessionId(sessionId);
		GetTopicsResult topicsResult = service.getTopics(topicsCommand);
		List<BrainstormingTopic> topics = topicsResult.getTopics();
		// A null topic or prompt list is treated as empty, so the arrays are always present,
		// possibly with length zero.
		topics = topics != null ? topics : Collections.<BrainstormingTopic> emptyList();
		SessionInfo info = new SessionInfo();
		info.state = session.getState().name();
		info.reviewedCardId = session.getReviewedCardId();
		// The array is sized from the list, and i advances once per topic in iteration order; e.g.
		// two topics with three and zero prompts give topics of length 2 with prompt arrays of
		// length 3 and 0.
		info.topics = new TopicInfo[topics.size()];
		
		addProperties(info, session);

		int i = 0;
		for (BrainstormingTopic topic : topics) {
			info.topics[i] = new TopicInfo();
			info.topics[i].id = topic.getId();
			info.topics[i].title = topic.getText();
			// Only the ACTIVE state counts as accepting cards; every other topic state gives
			// false.
			info.topics[i].acceptsCards = topic.getState() == BrainstormingTopic.TopicState.ACTIVE;
			
			addProperties(info.topics[i], topic);
			
			GetPromptsCommand command = new GetPromptsCommand();
			command.setTopicId(topic.getId());
			GetPromptsResult promptsResult = service.getPrompts(command);
			List<BrainstormingPrompt> prompts = promptsResult.getPrompts();
			prompts = prompts != null ? prompts : Collections.<BrainstormingPrompt> emptyList();
			info.topics[i].prompts = new PromptInfo[prompts.size()];
			int j = 0;
			for (BrainstormingPrompt prompt : prompts) {
				info.topics[i].prompts[j] = new PromptInfo();
				info.topics[i].prompts[j].id = prompt.getId();
				info.topics[i].prompts[j].text = prompt.getText();
				
				addProperties(info.topics[i].prompts[j], prompt);
				
				j++;
			}
			i++;
		}
		return info;
	}

	/**
	 * Leaves properties null when the object has none; for a repeated key the later entry wins in
	 * the map.
	 */
	private void addProperties(final InfoBase info, final BrainstormingObject object) {
		List<BrainstormingObject.Property> properties = object.getProperties();
		if (properties == null || properties.isEmpty()) {
			return;
		} else {
			info.properties = new HashMap<>();
			for (BrainstormingObject.Property property : properties) {
				info.properties.put(property.getKey(), property.getValue());
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter("action");
		action = action != null ? action.trim() : null;
		if (action == null || action.isEmpty()) {
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
			return;
		}

		// The id resolved from the configured key is not stored in the HTTP session here, so each
		// request repeats the lookup.
		String sessionId = getJoinedSessionId(request);
		if (sessionId == null) {
			LOGGER.debug("no session found for service");
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return;
		}

		switch (action) {
		case "createCard":
			String body = getBody(request);
			if (body == null || body.isEmpty()) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "missing body");
				return;
			}
			BrainstormingCard card = mapper.readValue(body, BrainstormingCard.class);
			GetTopicsCommand topicsCommand = new GetTopicsCommand();
			topicsCommand.setSessionId(sessionId);
			List<BrainstormingTopic> topics = service.getTopics(topicsCommand).getTopics();
			// The card's topic must be one of the joined session's topics, otherwise 403; a card
			// with no topic id matches nothing and is rejected the same way.
			if (topics == null || topics.stream().noneMatch(topic -> topic.getId().equals(card.getTopic()))) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// Only card type, creator, text and topic are copied from the posted card; any other
			// fields in the JSON are ignored.
			CreateCardCommand command = new CreateCardCommand();
			command.setCardType(card.getCardType());
			command.setCreatorId(card.getCreator());
			command.setText(card.getText());
			command.setTopicId(card.getTopic());
			CreateCardResult result = service.createCard(command);
			setupJSONResponse(request, response);
			String cardJSON = mapper.writeValueAsString(result.getCard());
			response.getWriter().append(cardJSON);
			break;

		// An unknown action writes no body.
		default:
			break;
		}
	}

	/**
	 * Stored session id first, then a lookup by the configured key; returns null when neither
	 * yields an id.
	 */
	private String getJoinedSessionId(final HttpServletRequest request) {
		String sessionId = (String) request.getSession().getAttribute(BrainstormingServlet.SESSION_ID_ATTRIBUTE);
		return sessionId == null && sessionKey != null ? service.getSessionIdForKey(sessionKey) : sessionId;
	}

	/**
	 * Must run before the response writer is obtained.
	 */
	public void setupJSONResponse(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String action = request.getParameter("action");
		action = action != null ? action.trim() : null;
		if (action == null || action.isEmpty()) {
			response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
			return;
		}

		String sessionId = getJoinedSessionId(request);
		if (sessionId == null) {
			LOGGER.debug("no session found for service");
			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
			return;
		}

		switch (action) {
		case "updateCard":

			BrainstormingCard card = mapper.readValue(getBody(request), BrainstormingCard.class);
			// Loading the card through the joined session first rejects ids the session does not
			// return, with 403.
			if (createCardInfo(sessionId, card.getId()) == null) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			UpdateCardCommand command = new UpdateCardCommand();
			command.setCardId(card.getId());
			command.setCommentText(card.getCommentText());
			// Restricting the update to the comment text means only the posted comment is applied;
			// other fields in the body are ignored.
			command.setPropertiesToUpdate(Arrays.asList(CardProperty.CommentText));
			UpdateCardResult result = service.updateCard(command);
			setupJSONResponse(request, response);
			response.getWriter().append(mapper.writeValueAsString(result.getCard()));
			break;

		default:
			break;
		}
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

}
