/*
 * Bundle activator that wires the brainstorming web client into an OSGi web container. On start it
 * builds one FreeMarker configuration, the two servlets and the redirect filter, and gives both
 * servlets the same optional session key read from the framework properties. Two service trackers
 * then react to services appearing and disappearing: the client-service tracker pushes the
 * BrainstormingClientService into both servlets, and the web-container tracker registers static
 * resources, servlets and the filter under one shared HttpContext. The servlet and filter
 * instances live for the bundle's whole lifetime and are reused across container re-registrations.
 */
package seeme.brainstorming.client;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.TemplateExceptionHandler;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.ServletException;

import org.ops4j.pax.web.service.WebContainer;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import seeme.brainstorming.client.api.BrainstormingClientService;
import seeme.brainstorming.client.servlet.BrainstormingRedirectFilter;
import seeme.brainstorming.client.servlet.BrainstormingServlet;
import seeme.brainstorming.client.servlet.ServiceServlet;

public class BrainstormingActivator implements BundleActivator {

	/**
	 * Registration name of the page servlet; the filter is attached by this name, not by URL
	 * pattern, so both registrations must use the same value.
	 */
	public static final String BRAINSTORMING_SERVLET_NAME = "brainstormingServlet";
	private final static Logger LOGGER = LoggerFactory.getLogger(BrainstormingActivator.class);
	private static final String FREEMARKER_TEMPLATE_BASE = "/seeme/brainstorming/webclient/ftl";

	private ServiceTracker<WebContainer, WebContainer> httpTracker;
	private ServiceTracker<BrainstormingClientService, BrainstormingClientService> clientServiceTracker;
	private ServiceServlet serviceServlet;
	private BrainstormingServlet brainstormingServlet;
	private BrainstormingRedirectFilter redirectFilter;

	public void start(BundleContext context) throws Exception {
		Configuration configuration = createFreeMarkerConfiguration();
		serviceServlet = new ServiceServlet();
		brainstormingServlet = new BrainstormingServlet();
		brainstormingServlet.setConfiguration(configuration);
		redirectFilter = new BrainstormingRedirectFilter();
		// Null when the framework property is unset; both servlets then require visitors to join
		// explicitly instead of joining this fixed session.
		String sessionKey = context.getProperty("brainstorming.sessionKey");
		serviceServlet.setSessionKey(sessionKey);
		brainstormingServlet.setSessionKey(sessionKey);
		// Trackers are created and opened only after the servlets and filter exist, because
		// opening can call addingService at once for services already present, and those callbacks
		// use these fields.
		httpTracker = new HttpServiceServiceTracker(context);
		clientServiceTracker = new BrainstormingClientServiceTracker(context);
		httpTracker.open();
		clientServiceTracker.open();
	}

	/**
	 * Templates are loaded from the bundle's classpath under FREEMARKER_TEMPLATE_BASE, so a
	 * request for "home.ftl" resolves to /seeme/brainstorming/webclient/ftl/home.ftl; template
	 * errors are rendered into the HTML output by the debug handler.
	 */
	private Configuration createFreeMarkerConfiguration() {
		Configuration conf = new Configuration();
		conf.setObjectWrapper(new DefaultObjectWrapper());
		conf.setDefaultEncoding("UTF-8");
		conf.setTemplateLoader(new ClassTemplateLoader(getClass(), FREEMARKER_TEMPLATE_BASE));
		conf.setTemplateExceptionHandler(TemplateExceptionHandler.HTML_DEBUG_HANDLER);
		return conf;
	}

	/**
	 * Closing a tracker calls removedService for each service it still tracks, which unregisters
	 * the web resources and clears the servlets' client service.
	 */
	public void stop(BundleContext context) throws Exception {
		httpTracker.close();
		clientServiceTracker.close();
	}

	/**
	 * Keeps both servlets pointed at the current client service; with several matching services
	 * the servlets hold whichever was added last.
	 */
	private class BrainstormingClientServiceTracker extends
			ServiceTracker<BrainstormingClientService, BrainstormingClientService> {

		public BrainstormingClientServiceTracker(BundleContext context) {
			super(context, BrainstormingClientService.class, null);
		}

		@Override
		public BrainstormingClientService addingService(ServiceReference<BrainstormingClientService> reference) {
			BrainstormingClientService service = super.addingService(reference);
			serviceServlet.setService(service);
			brainstormingServlet.setService(service);
			return service;
		}

		@Override
		public void removedService(ServiceReference<BrainstormingClientService> reference,
				BrainstormingClientService service) {
			// Clearing the reference makes ServiceServlet answer GET requests with 500 until a new
			// service arrives.
			serviceServlet.setService(null);
			brainstormingServlet.setService(null);
			super.removedService(reference, service);
		}

	}

	/**
	 * Registers everything on each WebContainer that appears and removes it again when that
	 * container goes away.
	 */
	private class HttpServiceServiceTracker extends ServiceTracker<WebContainer, WebContainer> {

		/**
		 * Context created per container in addingService; all resources, servlets and the filter
		 * share it so they sit under one web context.
		 */
		private HttpContext httpContext;

		public HttpServiceServiceTracker(BundleContext context) {
			super(context, WebContainer.class, null);
		}

		@Override
		public WebContainer addingService(ServiceReference<WebContainer> reference) {
			// Context parameters passed to Pax Web to give this HttpContext its id and path.
			Dictionary<String, String> props = new Hashtable<>();
			props.put("httpContext.id", "brainstorming-web-client");
			props.put("httpContext.path", "/brainstorming");
			props.put("webapp.context", "brainstorming");

			// Resolves the service object through the tracker's default behaviour before it is
			// used for registration.
			WebContainer httpService = super.addingService(reference);
			httpContext = httpService.createDefaultHttpContext();
			httpService.setContextParam(props, httpContext);

			// Each registration has its own try block, so a NamespaceException on one alias is
			// logged and the remaining resources and servlets are still registered.
			try {
				httpService.registerResources("/css", "/seeme/brainstorming/webclient/css", httpContext);
				LOGGER.debug("Registered static CSS resources");
			} catch (NamespaceException e) {
				LOGGER.error("Could not register static CSS resources", e);
			}
			try {
				httpService.registerResources("/js", "/seeme/brainstorming/webclient/js", httpContext);
				LOGGER.debug("Registered static JavaScript resources");
			} catch (NamespaceException e) {
				LOGGER.error("Could not register static JavaScript resources", e);
			}
			try {
				httpService.registerResources("/images", "/seeme/brainstorming/webclient/images", httpContext);
				LOGGER.debug("Registered static image resources");
			} catch (NamespaceException e) {
				LOGGER.error("Could not register static image resources", e);
			}
			
			try {
				httpService.registerResources("/template", "/seeme/brainstorming/webclient/template", httpContext);
				LOGGER.debug("Registered angular js template resources");
			} catch (NamespaceException e) {
				LOGGER.error("Could not register angular js template resources", e);
			}
			
			try {
				httpService.registerServlet(serviceServlet, new String[]{"/service/*"}, null, httpContext);
				LOGGER.debug("Registered service servlet");
			} catch (ServletException e) {
				LOGGER.error("Could not register service servlet", e);
			}
			try {
				httpService.registerServlet(brainstormingServlet, BRAINSTORMING_SERVLET_NAME, new String[]{"/*"}, null, httpContext);
				LOGGER.debug("Registered brainstorming servlet");
			} catch (ServletException e) {
				LOGGER.error("Could not register brainstorming servlet", e);
			}
			httpService.registerFilter(redirectFilter, null, new String[]{BRAINSTORMING_SERVLET_NAME}, null, httpContext);
			
			return httpService;
		}

		@Override
		public void removedService(ServiceReference<WebContainer> reference, WebContainer httpService) {
			// Aliases here must match the ones registered in addingService one for one.
			httpService.unregister("/css");
			httpService.unregister("/js");
			httpService.unregister("/images");
			httpService.unregister("/template");
			httpService.unregisterServlet(serviceServlet);
			httpService.unregisterServlet(brainstormingServlet);
			httpService.unregisterFilter(redirectFilter);
			super.removedService(reference, httpService);
		}

	}
}
