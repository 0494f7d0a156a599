// Stand-in for the application server's registry of its services.
package coldfusion.server;

import coldfusion.log.LogService;

public class ServiceFactory {
	private static EventGatewayService eventService;
	private static final LicenseService licenseService = new LicenseService();
	private static final RuntimeService runtimeService = new RuntimeService();
	private static final LogService logService = new LogService();

	public static EventGatewayService getEventProcessorService() {
		return eventService;
	}

	public static void setEventProcessorService(EventGatewayService service) {
		eventService = service;
	}

	public static LicenseService getLicenseService() {
		return licenseService;
	}

	public static RuntimeService getRuntimeService() {
		return runtimeService;
	}

	public static LogService getLoggingService() {
		return logService;
	}

	public static COMService getComService() {
		return null;
	}

	public static CorbaService getCorbaService() {
		return null;
	}
}
