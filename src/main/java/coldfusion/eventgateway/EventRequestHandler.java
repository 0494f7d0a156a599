/*
 * Keeps each gateway ID's listener CFC paths. For each event it is given, it counts the event in
 * on the service and then invokes one CFC method per path, with the event as the only argument.
 */
package coldfusion.eventgateway;

import coldfusion.cfc.CFCProxy;
import coldfusion.eventgateway.impl.EventServiceImpl;

import java.util.Hashtable;
import java.util.Map;

/**
 * Delivers an event to the CFC it names, or else to every listener CFC of its gateway.
 */
public class EventRequestHandler {
	private EventServiceImpl service;
	/**
	 * Hashtable is synchronized, so paths can be set for a gateway while events are being
	 * processed.
	 */
	private Map cfcPaths = new Hashtable();

	public void init(EventServiceImpl service) {
		this.service = service;
	}

	public void setCFCPaths(String gwID, String[] paths) {
		cfcPaths.put(gwID, paths);
	}

	public String[] getCFCPaths(String gwID) {
		return (String[]) cfcPaths.get(gwID);
	}

	public void removeCFCPaths(String gwID) {
		cfcPaths.remove(gwID);
	}

	public void processEvent(CFEvent event) {
		service.incrementEventsIn(event.getGatewayID());
		String method = event.getCfcMethod() != null ? event.getCfcMethod() : "onIncomingMessage";
		// With no CFC path on the event and no paths stored for its gateway, paths is null and the
		// event is counted but not delivered.
		String[] paths = event.getCfcPath() != null ? new String[] { event.getCfcPath() } : getCFCPaths(event.getGatewayID());
		if (paths == null) {
			return;
		}
		for (int i = 0; i < paths.length; i++) {
			// Each path gets a new proxy. If one invoke throws, the later paths are not called for
			// this event.
			new CFCProxy(paths[i]).invoke(method, new Object[] { event });
		}
	}
}
