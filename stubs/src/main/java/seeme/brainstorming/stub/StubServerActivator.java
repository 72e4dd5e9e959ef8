/* Stand-in for the brainstorming server, which is not part of this project: it reads the JSON session file
 * named by the framework property brainstorming.data and registers it as the BrainstormingClientService. */
package seeme.brainstorming.stub;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import seeme.brainstorming.client.api.BrainstormingClientService;

public class StubServerActivator implements BundleActivator {

	public void start(final BundleContext context) throws Exception {
		File data = new File(context.getProperty("brainstorming.data"));
		StubClientService service = new ObjectMapper().readValue(data, StubClientService.class);
		context.registerService(BrainstormingClientService.class, service, null);
	}

	public void stop(final BundleContext context) throws Exception {
	}
}
