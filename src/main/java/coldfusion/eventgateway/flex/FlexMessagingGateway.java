package coldfusion.eventgateway.flex;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.eventgateway.GatewayServices;
import coldfusion.eventgateway.GenericGateway;
import coldfusion.eventgateway.flex.rmi.CFToFlexProxy;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import flex.messaging.messages.AsyncMessage;
import flex.messaging.util.UUIDUtils;

import java.io.FileInputStream;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Event gateway joined to Flex messaging destinations: messages that a destination's
 * CFEventGatewayAdapter forwards become events, and outgoing messages go to the adapter of their
 * destination. Both directions use RMI.
 */
public class FlexMessagingGateway extends GenericGateway implements FlexToCFProxy {
    private GatewayServices gatewayService;

    private String configFile;

    /**
     * The server whose RMI registry holds the destinations' adapters; the optional configuration
     * file may name it as host.
     */
    private String host = "localhost";

    private int rmiport = DataServicesRMIRegistry.getDefaultPort();

    public FlexMessagingGateway(String gatewayID, String configFile) {
        super(gatewayID);
        this.gatewayService = GatewayServices.getGatewayServices();
        this.configFile = configFile;
    }

    public GatewayHelper getHelper() {
        return null;
    }

    public void startGateway() throws Exception {
        if ((configFile != null) && (configFile.length() > 0)) {
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(configFile)) {
                properties.load(in);
            }
            host = properties.getProperty("host", host).trim();
        }

        DataServicesRMIRegistry.startRegistry();
        UnicastRemoteObject.exportObject(this, 0);
        try {
            Naming.rebind(bindName(), this);
        } catch (Exception e) {
            UnicastRemoteObject.unexportObject(this, true);
            throw e;
        }
    }

    public void stopGateway() {
        try {
            Naming.unbind(bindName());
        } catch (Exception e) {
            gatewayService.getLogger().debug("Problem unregistering " + bindName() + ": " + e);
        }
        try {
            UnicastRemoteObject.unexportObject(this, true);
        } catch (Exception e) {
            gatewayService.getLogger().debug("Problem unexporting " + bindName() + ": " + e);
        }
    }

    private String bindName() {
        return "//localhost:" + rmiport + "/" + "cfgateway/" + gatewayID;
    }

    /**
     * A Flex client's message becomes an onIncomingMessage event for the listener CFCs. Returns
     * whether the event was queued.
     */
    public boolean sendToCFGateway(AsyncMessage flexMessage) {
        Map data = new HashMap();
        data.put("BODY", flexMessage.getBody());
        data.put("HEADERS", flexMessage.getHeaders());
        data.put("DESTINATION", flexMessage.getDestination());
        data.put("CLIENTID", flexMessage.getClientId());
        CFEvent event = new CFEvent(gatewayID);
        event.setCfcMethod("onIncomingMessage");
        event.setData(data);
        event.setGatewayType("FlexMessaging");
        event.setOriginatorID(String.valueOf(flexMessage.getClientId()));
        return gatewayService.addEvent(event);
    }

    /**
     * Sends data DESTINATION, BODY and HEADERS as a message to the subscribers of that destination,
     * through the adapter bound for it. Returns "true" once the adapter took the message.
     */
    public String outgoingMessage(CFEvent cfmsg) {
        if (status != RUNNING) {
            throw new ApplicationException(RB.getString(this, "FlexMessagingGateway.notRunning", gatewayID));
        }
        Map data = cfmsg.getData();
        String destination = (String) data.get("DESTINATION");

        AsyncMessage message = new AsyncMessage();
        message.setMessageId(UUIDUtils.createUUID());
        message.setTimestamp(System.currentTimeMillis());
        message.setDestination(destination);
        message.setBody(data.get("BODY"));
        Map headers = (Map) data.get("HEADERS");
        if (headers != null) {
            message.setHeaders(headers);
        }

        String name = "//" + host + ":" + rmiport + "/" + "cfgatewayadapter/" + destination;
        try {
            CFToFlexProxy proxy = (CFToFlexProxy) Naming.lookup(name);
            return Boolean.toString(proxy.sendToFlexAdapter(message));
        } catch (NotBoundException e) {
            throw new ApplicationException(RB.getString(this, "FlexMessagingGateway.unknownDestination", gatewayID,
                    destination, host));
        } catch (Exception e) {
            throw new ApplicationException(RB.getString(this, "FlexMessagingGateway.sendFailed", gatewayID,
                    destination, e.getMessage()));
        }
    }
}
