/*
 * On bundle start, builds an event service from neo-event.xml and the server root directory and
 * registers it under the EventGatewayService name. The registration is kept for stop.
 */
package coldfusion.eventgateway.impl;

import coldfusion.server.CFService;
import coldfusion.server.EventGatewayService;
import coldfusion.server.felix.FelixUtil;

import java.io.File;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private ServiceRegistration serviceReg;

	@Override
	public void start(BundleContext context) {
		File config = CFService.getFile("neo-event.xml"); 
		
		try{
		// Any Throwable from building or registering the service is printed and rethrown, so the
		// bundle fails to start.
		serviceReg = context.registerService(EventGatewayService.class.getName(), new EventServiceImpl(config, CFService._rootdir), null);
		}catch(Throwable ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}

	}

	@Override
	public void stop(BundleContext context) {

		// Passes the saved registration to FelixUtil.stopBundle under the name eventgateways.
		// serviceReg is null if start failed.
		FelixUtil.stopBundle("eventgateways", context, serviceReg);

	}

}
