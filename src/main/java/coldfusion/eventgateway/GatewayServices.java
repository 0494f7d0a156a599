package coldfusion.eventgateway;

import coldfusion.eventgateway.impl.EventServiceImpl;
import coldfusion.server.ServiceFactory;

/**
 * What gateways use of the event gateway service: queueing events and logging.
 */
public class GatewayServices {
	private static final GatewayServices gatewayServices = new GatewayServices();

	public static GatewayServices getGatewayServices() {
		return gatewayServices;
	}

	private EventServiceImpl getService() {
		return (EventServiceImpl) ServiceFactory.getEventProcessorService();
	}

	/**
	 * Returns whether the service's dispatcher took the event.
	 */
	public boolean addEvent(CFEvent event) {
		return getService().getEventRequestDispatcher().addEvent(event);
	}

	public Logger getLogger() {
		return getService().getLogger();
	}
}
