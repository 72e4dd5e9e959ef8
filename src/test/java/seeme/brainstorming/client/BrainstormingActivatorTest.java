/*
 * Runs BrainstormingActivator inside an embedded Felix framework and checks what it registers and
 * how its servlets and filter answer. Mockito mocks stand in for the web container, the client
 * service, the servlet requests and the HTTP session. Each test starts a fresh framework in
 * start(), which captures the two servlets and the filter from the container's registration calls.
 * Later steps call those objects directly with requests built by request() or requestWithBody().
 * Output goes to one StringWriter per test, so assertions see everything written so far. join()
 * makes the shared HTTP session look joined to session s1.
 */
package seeme.brainstorming.client;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.AdditionalMatchers.aryEq;
import static org.mockito.Mockito.*;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.ops4j.pax.web.service.WebContainer;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import seeme.brainstorming.*;
import seeme.brainstorming.client.api.BrainstormingClientService;
import seeme.brainstorming.command.*;

class BrainstormingActivatorTest {

	/**
	 * Single quotes are allowed so the sample and expected JSON can sit in Java strings without
	 * escaped double quotes.
	 */
	private static final ObjectMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_SINGLE_QUOTES).build();

	private Felix felix;
	private WebContainer webContainer;
	private BrainstormingClientService service;
	private ServiceRegistration<BrainstormingClientService> serviceRegistration;
	private Servlet pages;
	private Servlet services;
	private Filter filter;
	/**
	 * Every request() returns this one HTTP session, so an attribute stubbed by join() is seen by
	 * all later requests in the same test.
	 */
	private final HttpSession session = mock(HttpSession.class);
	private final HttpServletResponse response = mock(HttpServletResponse.class);
	/**
	 * Collects what the servlets write over the whole test; homePagesShown and assertJson read the
	 * total, not just the last response.
	 */
	private final StringWriter out = new StringWriter();

	@BeforeEach
	void start() throws Exception {
		start(null);
		// PrintWriter(Writer) adds no buffer of its own, so text reaches out without a flush.
		when(response.getWriter()).thenReturn(new PrintWriter(out));
	}

	private void start(final String sessionKey) throws Exception {
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		// The cache folder is wiped on the first init of each framework instance, so bundle state
		// from an earlier run is not reused.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// As a system bundle activator it runs inside the framework itself, with no bundle jar to
		// install.
		config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, List.of(new BrainstormingActivator()));
		// Set only when given, so by default there is no preset key and visitors must join through
		// the form.
		if (sessionKey != null) {
			config.put("brainstorming.sessionKey", sessionKey);
		}
		felix = new Felix(config);
		felix.start();
		webContainer = mock(WebContainer.class);
		service = mock(BrainstormingClientService.class);
		// Both services are registered after felix.start(), so the verifications below pass only
		// if the activator acts on services that arrive after it has started.
		felix.getBundleContext().registerService(WebContainer.class, webContainer, null);
		// Kept so a test can unregister the client service and check the error that follows.
		serviceRegistration = felix.getBundleContext().registerService(BrainstormingClientService.class, service, null);

		// One captor serves both servlet registrations; getValue gives the latest capture, so each
		// servlet is read right after its own verify.
		ArgumentCaptor<Servlet> servlet = ArgumentCaptor.forClass(Servlet.class);
		verify(webContainer).registerServlet(servlet.capture(), aryEq(new String[] {"/service/*"}), isNull(), isNull());
		services = servlet.getValue();
		verify(webContainer).registerServlet(servlet.capture(), eq("brainstormingServlet"), aryEq(new String[] {"/*"}), isNull(), isNull());
		pages = servlet.getValue();
		ArgumentCaptor<Filter> registeredFilter = ArgumentCaptor.forClass(Filter.class);
		// The filter is bound to the servlet name brainstormingServlet, so it sits in front of the
		// page servlet only.
		verify(webContainer).registerFilter(registeredFilter.capture(), isNull(), aryEq(new String[] {"brainstormingServlet"}), isNull(), isNull());
		filter = registeredFilter.getValue();
	}

	@AfterEach
	void stop() throws Exception {
		felix.stop();
		// A timeout of 0 waits until the framework has fully stopped, before the next test starts
		// one on the same cache folder.
		felix.waitForStop(0);
	}

	/**
	 * Parameters come as name/value pairs: request("POST", "action", "join") makes
	 * getParameter("action") give "join". An odd count throws at parameters[i + 1], and an unnamed
	 * parameter gives Mockito's default, null.
	 */
	private HttpServletRequest request(final String method, final String... parameters) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn(method);
		when(request.getSession()).thenReturn(session);
		// The redirect target /brainstorming/ that the tests expect is this context path followed
		// by a slash.
		when(request.getContextPath()).thenReturn("/brainstorming");
		when(request.getPathInfo()).thenReturn("/");
		when(request.getLocale()).thenReturn(Locale.ENGLISH);
		for (int i = 0; i < parameters.length; i += 2) {
			when(request.getParameter(parameters[i])).thenReturn(parameters[i + 1]);
		}
		return request;
	}

	private HttpServletRequest requestWithBody(final String method, final String action, final String body) throws Exception {
		HttpServletRequest request = request(method, "action", action);
		ByteArrayInputStream bytes = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		ServletInputStream input = mock(ServletInputStream.class);
		// Only the three-argument read is answered from the bytes, giving -1 once they are used
		// up. Other read methods keep Mockito's default of 0, so the body is expected to be read
		// through this overload.
		when(input.read(any(), anyInt(), anyInt())).thenAnswer(call -> bytes.read(call.getArgument(0), call.getArgument(1), call.getArgument(2)));
		when(request.getInputStream()).thenReturn(input);
		return request;
	}

	private static <T> T read(final String json, final Class<T> type) throws Exception {
		return JSON.readValue(json, type);
	}

	private void assertJson(final String expected) throws Exception {
		// Compares parsed trees, so key order and spacing don't matter, but every key must match,
		// including those whose value is null.
		assertEquals(JSON.readTree(expected), JSON.readTree(out.toString()));
	}

	private int homePagesShown() {
		// Counts the join form's key field. With limit -1, trailing empty parts are kept, so
		// "A<m>B<m>" splits into "A", "B" and an empty part, which gives 2 even when a marker ends
		// the text.
		return out.toString().split("name=\"sessionkey\"", -1).length - 1;
	}

	private void join() {
		// The same attribute and value that a successful join is expected to store, as
		// joinStoresTheSessionOfAKnownKeyAndShowsHomeOtherwise checks.
		when(session.getAttribute("sessionId")).thenReturn("s1");
	}

	@Test
	void startRegistersWithTheWebContainerAndStopUnregisters() throws Exception {
		// The context name travels as the webapp.context property, with a null HTTP context.
		verify(webContainer).setContextParam(argThat(props -> "brainstorming".equals(props.get("webapp.context"))), isNull());
		String[] aliases = {"css", "js", "images", "template"};
		for (String alias : aliases) {
			verify(webContainer).registerResources("/" + alias, "/seeme/brainstorming/webclient/" + alias, null);
		}
		// Stopping mid-test must undo every registration; stop() runs once more after the test.
		stop();
		for (String alias : aliases) {
			verify(webContainer).unregister("/" + alias);
		}
		verify(webContainer).unregisterServlet(services);
		verify(webContainer).unregisterServlet(pages);
		verify(webContainer).unregisterFilter(filter);
	}

	@Test
	void registeredResourceFoldersHoldWhatThePagesUse() {
		// One file per registered folder must be on the test classpath.
		for (String resource : new String[] {"css/brainstorming.css", "js/brainstorming.js", "template/session.html", "images/logo.png"}) {
			assertNotNull(getClass().getResource("/seeme/brainstorming/webclient/" + resource), resource);
		}
	}

	@Test
	void homePageShowsTheJoinFormWithTheBundleTexts() throws Exception {
		// No sessionId attribute is set, so the join form is expected; its label is checked in
		// English because request() gives Locale.ENGLISH.
		pages.service(request("GET"), response);
		assertTrue(out.toString().contains("name=\"action\" value=\"join\""), out.toString());
		assertTrue(out.toString().contains("Session key"), out.toString());
	}

	@Test
	void joinStoresTheSessionOfAKnownKeyAndShowsHomeOtherwise() throws Exception {
		// Four requests that must not join: a blank key, a key the service does not know (the mock
		// gives null), a POST with no action, and a leave action. Each one shows the home page and
		// none redirects.
		pages.service(request("POST", "action", "join", "sessionkey", " "), response);
		pages.service(request("POST", "action", "join", "sessionkey", "unknown"), response);
		pages.service(request("POST"), response);
		pages.service(request("POST", "action", "leave"), response);
		assertEquals(4, homePagesShown());
		verify(response, never()).sendRedirect(any());

		when(service.getSessionIdForKey("demo")).thenReturn("s1");
		// Only "demo" is stubbed, so the surrounding spaces must be trimmed before the lookup.
		// Success stores the id and redirects to the context root.
		pages.service(request("POST", "action", "join", "sessionkey", " demo "), response);
		verify(session).setAttribute("sessionId", "s1");
		verify(response).sendRedirect("/brainstorming/");
	}

	@Test
	void joinedVisitorSeesTheAppPageUntilLogout() throws Exception {
		join();
		pages.service(request("GET"), response);
		assertTrue(out.toString().contains("You have joined the session."), out.toString());
		assertEquals(0, homePagesShown());

		HttpServletRequest logout = request("GET", "logout", "");
		// The first call gives the joined session and later calls a fresh one. After invalidate(),
		// the page for this same request therefore sees no sessionId and shows the home page once.
		when(logout.getSession()).thenReturn(session, mock(HttpSession.class));
		pages.service(logout, response);
		verify(session).invalidate();
		assertEquals(1, homePagesShown());
	}

	@Test
	void presetSessionKeyJoinsEveryVisitor() throws Exception {
		stop();
		// The mocks are created inside start, so the stubbing below must come after the restart.
		start("demo");
		when(service.getSessionIdForKey("demo")).thenReturn("s1");
		// A plain GET with no form is expected to join through the preset key.
		pages.service(request("GET"), response);
		verify(session).setAttribute("sessionId", "s1");
		assertEquals(0, homePagesShown());
		// The service servlet still needs an action, and answers 406 without one.
		services.service(request("GET"), response);
		verify(response).sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
	}

	@Test
	void filterLetsTheRootThroughAndRedirectsOtherPaths() throws Exception {
		FilterChain chain = mock(FilterChain.class);
		HttpServletRequest root = request("GET");
		// request() gives path "/", which passes through to the chain.
		filter.doFilter(root, response, chain);
		verify(chain).doFilter(root, response);

		HttpServletRequest other = request("GET");
		when(other.getPathInfo()).thenReturn("/foo");
		filter.doFilter(other, response, chain);
		verify(response).sendRedirect("/brainstorming/");
		// The redirected request must not reach the chain.
		verifyNoMoreInteractions(chain);
	}

	@Test
	void sessionInfoGivesTheSessionWithItsTopicsAndPrompts() throws Exception {
		join();
		when(service.getSession(argThat(command -> "s1".equals(command.getId())))).thenReturn(new GetSessionResult(read(
				"{'id':'s1','state':'RUNNING','reviewedCardId':'c1','properties':[{'key':'lead','value':'Ann'}]}",
				BrainstormingSession.class)));
		when(service.getTopics(argThat(command -> "s1".equals(command.getSessionId())))).thenReturn(new GetTopicsResult(List.of(
				read("{'id':'t1','text':'Ideas','state':'ACTIVE','properties':[{'key':'color','value':'red'}]}", BrainstormingTopic.class),
				read("{'id':'t2','text':'Risks','state':'INACTIVE'}", BrainstormingTopic.class))));
		// Null prompts for any topic is stubbed first, so the t1 stubbing after it wins for t1;
		// Mockito uses the latest matching stubbing.
		when(service.getPrompts(any())).thenReturn(new GetPromptsResult(null));
		when(service.getPrompts(argThat(command -> "t1".equals(command.getTopicId())))).thenReturn(new GetPromptsResult(List.of(
				read("{'id':'p1','text':'What else?'}", BrainstormingPrompt.class))));

		services.service(request("GET", "action", "sessionInfo"), response);
		verify(response).setContentType("application/json");
		// Expected mapping: property lists become key/value objects and topic text becomes title.
		// ACTIVE gives acceptsCards true and INACTIVE false. A null prompt list becomes an empty
		// array, and absent properties stay null.
		assertJson("{'id':null,'state':'RUNNING','reviewedCardId':'c1','properties':{'lead':'Ann'},'topics':["
				+ "{'id':'t1','title':'Ideas','acceptsCards':true,'properties':{'color':'red'},"
				+ "'prompts':[{'id':'p1','text':'What else?','properties':null}]},"
				+ "{'id':'t2','title':'Risks','acceptsCards':false,'properties':null,'prompts':[]}]}");
	}

	@Test
	void serviceAnswersErrorsForAMissingSessionActionCardIdBodyOrService() throws Exception {
		// Each call causes one error, checked in order below. No joined session gives 412. A
		// missing action and a cardInfo with no cardId give 406 each. A createCard with an empty
		// body gives 400 "missing body". A call after the service is unregistered gives 500.
		services.service(request("GET", "action", "sessionInfo"), response);
		join();
		services.service(request("GET"), response);
		services.service(request("GET", "action", "cardInfo"), response);
		services.service(requestWithBody("POST", "createCard", ""), response);
		serviceRegistration.unregister();
		services.service(request("GET", "action", "sessionInfo"), response);

		InOrder errors = inOrder(response);
		errors.verify(response).sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		errors.verify(response, times(2)).sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
		errors.verify(response).sendError(HttpServletResponse.SC_BAD_REQUEST, "missing body");
		errors.verify(response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	@Test
	void cardInfoGivesTheCardOfTheSession() throws Exception {
		join();
		// Matches only when both the joined session s1 and the requested card id are passed on.
		when(service.getCard(argThat(command -> "s1".equals(command.getSessionId()) && "c1".equals(command.getCardId()))))
				.thenReturn(new GetCardResult(read("{'id':'c1','text':'Idea','commentText':'Nice'}", BrainstormingCard.class)));
		services.service(request("GET", "action", "cardInfo", "cardId", "c1"), response);
		// commentText is expected under the key comment.
		assertJson("{'id':'c1','text':'Idea','comment':'Nice','properties':null}");
	}

	@Test
	void createCardCreatesTheCardThroughTheService() throws Exception {
		join();
		// The target topic has to be among the joined session's topics; the last test checks what
		// happens when it is not.
		when(service.getTopics(argThat(command -> "s1".equals(command.getSessionId()))))
				.thenReturn(new GetTopicsResult(List.of(read("{'id':'t1'}", BrainstormingTopic.class))));
		BrainstormingCard created = read("{'id':'c2','text':'Idea'}", BrainstormingCard.class);
		when(service.createCard(argThat(command -> "Idea".equals(command.getText()) && "t1".equals(command.getTopicId())
				&& "note".equals(command.getCardType()) && "ann".equals(command.getCreatorId())))).thenReturn(new CreateCardResult(created));
		// The body names differ from the command: topic goes to topicId and creator to creatorId.
		services.service(requestWithBody("POST", "createCard", "{\"text\":\"Idea\",\"topic\":\"t1\",\"cardType\":\"note\",\"creator\":\"ann\"}"), response);
		assertTrue(out.toString().contains("\"id\":\"c2\""), out.toString());
	}

	@Test
	void updateCardSetsTheCommentThroughTheService() throws Exception {
		join();
		// The card must first be found in the joined session before an update is sent.
		when(service.getCard(argThat(command -> "s1".equals(command.getSessionId()) && "c1".equals(command.getCardId()))))
				.thenReturn(new GetCardResult(read("{'id':'c1'}", BrainstormingCard.class)));
		BrainstormingCard updated = read("{'id':'c1','commentText':'Agreed'}", BrainstormingCard.class);
		// The body's id must arrive as cardId, and CommentText must be the only property to
		// update.
		when(service.updateCard(argThat(command -> "c1".equals(command.getCardId()) && "Agreed".equals(command.getCommentText())
				&& List.of(CardProperty.CommentText).equals(command.getPropertiesToUpdate())))).thenReturn(new UpdateCardResult(updated));
		services.service(requestWithBody("PUT", "updateCard", "{\"id\":\"c1\",\"commentText\":\"Agreed\"}"), response);
		assertTrue(out.toString().contains("\"commentText\":\"Agreed\""), out.toString());
	}

	@Test
	void createAndUpdateCardOnlyReachTheJoinedSession() throws Exception {
		// Not joined yet: both calls are expected to give 412.
		services.service(requestWithBody("POST", "createCard", "{\"text\":\"Idea\",\"topic\":\"t1\"}"), response);
		services.service(requestWithBody("PUT", "updateCard", "{\"id\":\"c1\",\"commentText\":\"Agreed\"}"), response);
		verify(response, times(2)).sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
		join();
		when(service.getTopics(any())).thenReturn(new GetTopicsResult(List.of(read("{'id':'t1'}", BrainstormingTopic.class))));
		when(service.getCard(any())).thenReturn(new GetCardResult(null));
		// Joined, but t9 is not among the session's topics and getCard finds no c9. Both calls are
		// expected to give 403 without reaching createCard or updateCard.
		services.service(requestWithBody("POST", "createCard", "{\"text\":\"Idea\",\"topic\":\"t9\"}"), response);
		services.service(requestWithBody("PUT", "updateCard", "{\"id\":\"c9\",\"commentText\":\"Agreed\"}"), response);
		verify(response, times(2)).sendError(HttpServletResponse.SC_FORBIDDEN);
		verify(service, never()).createCard(any());
		verify(service, never()).updateCard(any());
	}
}
