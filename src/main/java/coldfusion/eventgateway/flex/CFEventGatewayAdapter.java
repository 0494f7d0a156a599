/*
 * Joins a Flex messaging destination to an event gateway over RMI in both directions. initialize
 * reads hostname, gatewayid and allowedIPs. start makes sure the RMI registry is running and binds
 * a CFToFlexProxyServer for this adapter in the local registry; stop unbinds it. invoke looks up
 * the gateway on the configured host for every client message. send hands a gateway's message to
 * the destination's MessageService.
 */
package coldfusion.eventgateway.flex;

import coldfusion.eventgateway.flex.rmi.CFToFlexProxyServer;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;

import flex.messaging.MessageDestination;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;
import flex.messaging.services.messaging.adapters.MessagingAdapter;

import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.ServerException;

/**
 * Flex messaging adapter that joins a destination to an event gateway: messages from Flex clients
 * go to the gateway over RMI, and the gateway's messages are pushed to the destination's
 * subscribers.
 */
public class CFEventGatewayAdapter extends MessagingAdapter {
    /**
     * Host of the registry that invoke searches for the gateway; initialize trims it.
     */
    private String cfhost = "localhost";

    /**
     * Set only from the gatewayid property, and used in the lookup name built by invoke.
     */
    private String gatewayId;

    /**
     * Used both for the remote lookup in invoke and for the local bind and unbind; no property
     * changes it.
     */
    private int rmiport = DataServicesRMIRegistry.getDefaultPort();

    /**
     * While null, verifyHost accepts only the local host's own address.
     */
    private String[] allowedIPs = null;

    private String LOG_CATEGORY = "Message.coldfusion";
    private Logger log = Log.getLogger(LOG_CATEGORY);

    // properties
    private static final String HOST_ATTR = "hostname";

    private static final String GATEWAY_ID = "gatewayid";

    private static final String ALLOWEDIPS = "allowedIPs";

    @Override
    public void initialize(String id, ConfigMap properties) {
        super.initialize(id, properties);

        // With no properties, the defaults above stay in place: localhost, no gateway ID, and
        // allowedIPs null.
        if ((properties == null) || (properties.size() == 0)) {
            return;
        }

        cfhost = properties.getPropertyAsString(HOST_ATTR, cfhost).trim();
        // Keeps the current value, null at first, when the property is absent.
        gatewayId = properties.getPropertyAsString(GATEWAY_ID, gatewayId);

        // Parsed only when present, so a missing property leaves allowedIPs null.
        String iplist = properties.getProperty(ALLOWEDIPS);
        if (iplist != null) {
            allowedIPs = CFDataServicesAdapter.parseAllowedIPs(iplist);
        }
    }

    @Override
    public void start() {
        // A repeated start returns early, so the adapter is not bound a second time.
        if (isStarted()) {
            return;
        }
        super.start();

        // The registry has to be running before registerAdapter binds into it.
        DataServicesRMIRegistry.startRegistry();
        registerAdapter();
    }

    @Override
    public void stop() {
        super.stop();
        // Runs after super.stop. Unbind failures are only logged, so stop does not throw when
        // nothing was bound.
        unregisterAdapter();
    }

    /**
     * A Flex client's message is forwarded to the event gateway named by <gatewayid>.
     */
    public Object invoke(Message message) {
        // With cfhost "localhost", an rmiport of 1099 and gatewayid "Flex1", location is
        // //localhost:1099/cfgateway/Flex1.
        String location = "//" + cfhost + ":" + rmiport + "/" + "cfgateway/" + gatewayId;
        FlexToCFProxy proxy;
        try {
            // The lookup runs for every message, so a gateway that is restarted and bound again is
            // found without restarting the adapter.
            proxy = (FlexToCFProxy) Naming.lookup(location);
        } catch (NotBoundException nbe) {
            // Here the registry answered but has nothing bound under the name. The catch below
            // covers an unreachable registry and a bound object that is not a FlexToCFProxy.
            throw new MessageException("Unable to find the event gateway '" + gatewayId + "' in the RMI registry on '"
                    + cfhost + ":" + rmiport + "'. The gateway may not be running.");
        } catch (Exception e) {
            throw new MessageException("Unable to contact the RMI registry on '" + cfhost + ":" + rmiport
                    + "' to look for the event gateway '" + gatewayId + "': " + e.toString(), e);
        }

        try {
            // The cast needs an AsyncMessage. Any other Message type throws ClassCastException,
            // which the catch below wraps like any other failure.
            proxy.sendToCFGateway((AsyncMessage) message);
        } catch (Throwable t) {
            if (t instanceof ServerException) { // unpack the "real" exception
                // RMI wraps a RemoteException thrown on the server side in ServerException; detail
                // holds that inner exception, so its message is the one reported.
                t = ((ServerException) t).detail;
            }
            throw new MessageException("Error sending message to event gateway '" + gatewayId + "' for destination "
                    + getDestination().getId() + ": " + t.getMessage(), t);
        }
        // Always null. Whether the gateway queued the event, the boolean from sendToCFGateway, is
        // not passed back.
        return null;
    }

    /**
     * Pushes a message from the event gateway to every client subscribed to this destination.
     */
    public void send(AsyncMessage message) {
        // Assumes the destination is a MessageDestination whose service is a MessageService; any
        // other kind throws ClassCastException.
        MessageDestination destination = (MessageDestination) getDestination();
        MessageService msgService = (MessageService) destination.getService();
        log.debug("[CFEventGatewayAdapter] destination: " + destination.getId() + " sending message from event gateway");
        msgService.serviceMessageFromAdapter(message, true);
    }

    /*
     * Using RMI, register an object into the RMI server running on localhost that listens at this adapter's destination id
     */
    private void registerAdapter() throws MessageException {
        try {
            CFToFlexProxyServer proxy = new CFToFlexProxyServer(this);
            // Always binds in the local registry, while invoke uses cfhost.
            String name = "//localhost:" + rmiport + "/" + "cfgatewayadapter/" + getDestination().getId();

            // rebind replaces any object already bound under the name, so the latest adapter for a
            // destination ID takes over the binding.
            Naming.rebind(name, proxy);
            log.debug("[CFEventGatewayAdapter] Registered event gateway adapter at " + name);
        } catch (Exception e) {
            String msg = "Problem registering RMI proxy for destination '" + getDestination().getId() + "': "
                    + e.toString();
            log.error(msg, e);
            // Logged and rethrown, so start fails after super.start has already run.
            throw new MessageException(msg, e);
        }
    }

    private void unregisterAdapter() {
        try {
            String name = "//localhost:" + rmiport + "/" + "cfgatewayadapter/" + getDestination().getId();
            Naming.unbind(name);
            log.debug("[CFEventGatewayAdapter] Unregistered event gateway adapter at " + name);
        } catch (Exception e) {
            String msg = "Problem unregistering RMI proxy for destination '" + getDestination().getId() + "': "
                    + e.toString();
            // Unbind failures are logged at debug level only and swallowed.
            log.debug(msg, e);
        }
    }

    /**
     * The same rule as CFDataServicesAdapter's.
     */
    public boolean verifyHost(String host) {
        // Passes allowedIPs exactly as initialize left it.
        return CFDataServicesAdapter.verifyHost(host, allowedIPs);
    }
}
