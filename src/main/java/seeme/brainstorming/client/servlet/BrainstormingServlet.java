/*
 * Page servlet that renders the HTML shell of the web client with FreeMarker. GET renders either
 * the home template or the app template, depending on whether the HTTP session holds a
 * brainstorming session id. POST handles the join form, which looks up a session id for the
 * submitted key, stores it in the HTTP session and redirects back to GET. The configuration,
 * client service and optional fixed session key are injected by the activator.
 */
package seeme.brainstorming.client.servlet;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import seeme.brainstorming.client.api.BrainstormingClientService;

public class BrainstormingServlet extends HttpServlet {

	/**
	 * HTTP session attribute name shared with ServiceServlet, which reads the joined session id
	 * through this constant.
	 */
	public static final String SESSION_ID_ATTRIBUTE = "sessionId";
	private static final String APP_LOCATION = "app";
	private static final String HOME_LOCATION = "home";
	private static final long serialVersionUID = 4511519836620831785L;
	private static final Logger logger = LoggerFactory.getLogger(BrainstormingServlet.class);

	private Configuration configuration;
	private BrainstormingClientService service;
	/**
	 * Fixed key from the bundle configuration; when set, visitors without a stored session id are
	 * joined to it automatically.
	 */
	private String sessionKey;

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		HttpSession session = req.getSession();
		String logout = req.getParameter("logout");
		// Any "logout" parameter, even an empty one, discards the old HTTP session and starts a
		// fresh one, so the stored session id is dropped.
		if (logout != null) {
			session.invalidate();
			session = req.getSession();
		}

		String sessionId = (String) session.getAttribute(SESSION_ID_ATTRIBUTE);
		// The auto-join lookup runs only when nothing is stored yet; a found id is cached in the
		// HTTP session so later requests skip the service call.
		if (sessionId == null && sessionKey != null) {
			sessionId = service.getSessionIdForKey(sessionKey);
		}
		if (sessionId != null) {
			session.setAttribute(SESSION_ID_ATTRIBUTE, sessionId);
		}

		render(sessionId == null ? HOME_LOCATION : APP_LOCATION, resp, null, req.getLocale());
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only "join" is handled; a missing, blank or unknown action just renders the home page
		// again.
		String action = req.getParameter("action");
		action = action != null ? action.trim() : null;
		if (action == null || action.isEmpty()) {
			logger.debug("no action specified - rendering home");
			render(HOME_LOCATION, resp, null, req.getLocale());
			return;
		}
		logger.debug("handling action '{}'", action);
		switch (action) {
		case "join":
			handleJoin(req, resp);
			break;

		default:
			logger.debug("unknown action '{}'", action);
			render(HOME_LOCATION, resp, null, req.getLocale());
			break;
		}

	}

	/**
	 * Builds the template model with the localized message bundle under "bundle", then merges the
	 * caller's data over it, so a "bundle" entry in data would replace it.
	 */
	private void render(String template, HttpServletResponse resp, Map<Object, Object> data, Locale locale)
			throws IOException {
		logger.debug("rendering template '{}'", template);
		Template t = configuration.getTemplate(template + ".ftl");
		// The bundle base name is resolved on the classpath for the request locale, falling back
		// by the usual ResourceBundle rules.
		ResourceBundle bundle = ResourceBundle.getBundle("seeme/brainstorming/webclient/client", locale);
		resp.setContentType("text/html");
		resp.setCharacterEncoding("UTF-8");
		try {
			HashMap<Object, Object> model = new HashMap<>();
			model.put("bundle", bundle);
			if (data != null) {
				model.putAll(data);
			}
			t.process(model, resp.getWriter());
		} catch (TemplateException e) {
			// Template errors are wrapped in an IOException, because render only declares
			// IOException.
			throw new IOException(e);
		}
	}

	/**
	 * The local sessionKey is the key the visitor typed and shadows the configured field.
	 */
	private void handleJoin(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String sessionKey = req.getParameter("sessionkey");
		sessionKey = sessionKey != null ? sessionKey.trim() : null;
		if (sessionKey == null || sessionKey.isEmpty()) {
			logger.debug("no session key provided returning to home");
			render(HOME_LOCATION, resp, null, req.getLocale());
			return;
		}

		String sessionId = getService().getSessionIdForKey(sessionKey);
		if (sessionId == null) {
			logger.debug("no session found for session key '{}'", sessionKey);
			render(HOME_LOCATION, resp, null, req.getLocale());
			return;
		}

		req.getSession().setAttribute(SESSION_ID_ATTRIBUTE, sessionId);
		// Redirecting after a successful join makes the browser issue a GET, which finds the
		// stored id and renders the app template.
		resp.sendRedirect(req.getContextPath() + "/");
	}

	public BrainstormingClientService getService() {
		return service;
	}

	public void setService(BrainstormingClientService service) {
		this.service = service;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

}
