/*
 * Servlet filter that lets only the root path through to the page servlet and redirects every
 * other path back to the context root. It needs HTTP request and response objects and throws a
 * ServletException otherwise.
 */
package seeme.brainstorming.client.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrainstormingRedirectFilter implements Filter {

	private static final Logger LOGGER = LoggerFactory.getLogger(BrainstormingRedirectFilter.class);
	
	public void init(final FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException,
			ServletException {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) request;
			
			
			// Path info is null for a request to the bare context path, which therefore takes the
			// redirect branch and ends up at the slash-terminated root.
			String pathInfo = req.getPathInfo();
			LOGGER.debug("pathInfo = " + pathInfo);
			if ("/".equals(pathInfo)) {
				chain.doFilter(request, response);
			} else if (response instanceof HttpServletResponse) {
				// any other path is sent back to the context root
				String redirectTo = req.getContextPath();
				// Example: context path "/brainstorming" with path info "/foo" or null redirects
				// to "/brainstorming/", which then passes the "/" check on the next request.
				if (!redirectTo.endsWith("/")) {
					redirectTo = redirectTo + "/";
				}
				LOGGER.debug("redirecting to " + redirectTo);
				((HttpServletResponse) response).sendRedirect(redirectTo);
			} else {
				throw new ServletException();
			}
		} else {
			throw new ServletException();
		}
	}

	public void destroy() {
	}
}
