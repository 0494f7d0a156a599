/*
 * Turns the data map of an outgoing CFEvent into a new CFEvent under this gateway's ID and queues
 * it through the shared GatewayServices instance fetched in the constructor. The map's "timeout",
 * "cfcpath", "method" and "originatorid" keys become the event's CFC timeout, path, method and
 * originator. The result string reports whether the event was queued. The status field only
 * records start and stop calls.
 */
package coldfusion.eventgateway.cfml;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.eventgateway.GatewayServices;
import coldfusion.runtime.Cast;

import java.util.Map;

public class CfmlGateway
        implements Gateway {

    private GatewayServices gatewayService = null;

    private String gatewayID = "";

    private String[] listeners = null;

    private int status = Gateway.STOPPED;

    public CfmlGateway(String gatewayID) {
        this.gatewayID = gatewayID;
        this.gatewayService = GatewayServices.getGatewayServices();
    }

    /**
     * Returns "true" without queueing anything when the map is null; otherwise returns the
     * addEvent result as "true" or "false".
     */
    public String outgoingMessage(CFEvent cfmsg) {
        Map data = cfmsg.getData();
        boolean status = true;
        if (data != null) {
            CFEvent event = new CFEvent(this.gatewayID);
            event.setData(data);
            event.setGatewayType("CFMLGateway");
            Object timeout = data.get("timeout");
            if (timeout != null) {
                try {
                    // A timeout that Cast cannot convert is ignored, so the event keeps its
                    // default CFC timeout.
                    int to = Cast._int(timeout, false);
                    event.setCfcTimeOut(to);
                } catch (Cast.NumberConversionException e) {
                } // the specified time is not valid
            }

            String path = (String) data.get("cfcpath");
            if (path != null) {
                event.setCfcPath(path);
            }

            String method = (String) data.get("method");
            if (method != null) {
                event.setCfcMethod(method);
            }

            String originator = (String) data.get("originatorid");
            if (originator != null) {
                event.setOriginatorID(originator);
            } else {
                // With no originatorid the originator falls back to the gateway type name.
                event.setOriginatorID("CFMLGateway");
            }
            // Reuses the local flag, so the returned string now mirrors whether GatewayServices
            // accepted the event.
            status = this.gatewayService.addEvent(event);

        } // dataMap exists
        return Boolean.toString(status);

    } /* End of outgoingMessage */

    public void setCFCListeners(String[] listeners) {
        this.listeners = listeners;

    }

    public GatewayHelper getHelper() {
        return null;
    }

    public void setGatewayID(String id) {
        this.gatewayID = id;
    }

    public String getGatewayID() {
        return this.gatewayID;
    }

    public void start() {
        status = Gateway.RUNNING;
    }

    public void stop() {
        status = Gateway.STOPPED;
    }

    public void restart() {
        // Restart only flips the status to STOPPED and back to RUNNING; no other state is reset.
        stop();
        start();
    }

    /**
     * Returns the status of the gateway
     */
    public int getStatus() {
        return status;
    }

}
