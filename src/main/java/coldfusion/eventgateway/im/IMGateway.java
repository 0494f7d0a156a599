/*
 * The constructor loads the configuration file and reads userid, password and resourcename from
 * it. A subclass's start is expected to create imclient and then call connect, which sets the
 * status to RUNNING or STOPPED. Each message the client passes to handleMessage is queued as an
 * event through GatewayServices, and outgoingMessage sends through the same client. stop
 * disconnects the client and sets the status back to STOPPED.
 */
package coldfusion.eventgateway.im;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayServices;
import coldfusion.eventgateway.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import com.zion.jbuddy.IClient;
import com.zion.jbuddy.IClientListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the IM gateways: reads the configuration file, connects the IM client, and turns each
 * chat message the client receives into an onIncomingMessage event.
 */
public abstract class IMGateway implements Gateway, IClientListener {
  protected GatewayServices gatewayService = null;

  /**
   * Taken once, at construction, from the shared GatewayServices.
   */
  protected Logger logger = null;

  protected String gatewayID = null;

  protected String gatewayType = null;

  protected String[] listeners = null;

  protected int status = STOPPED;

  protected Properties properties = null;

  protected String userid = null;

  protected String password = null;

  protected String resourceName = null;

  /**
   * True only between a successful connect and stop.
   */
  protected boolean bound = false;

  protected IClient imclient = null;

  public IMGateway(String id, String configPath, String type) {
    this.gatewayID = id;
    this.gatewayType = type;
    this.gatewayService = GatewayServices.getGatewayServices();
    this.logger = this.gatewayService.getLogger();
    // try-with-resources closes the file whether or not load succeeds. Any IOException, such as a
    // missing file, makes the constructor throw.
    try (FileInputStream in = new FileInputStream(configPath)) {
      Properties props = new Properties();
      props.load(in);
      this.properties = props;
    } catch (IOException e) {
      throw new IMGatewayUnableInitializeGatewayException(type, e);
    }
    // Each value is null when its key is absent from the file.
    this.userid = this.properties.getProperty("userid");
    this.password = this.properties.getProperty("password");
    this.resourceName = this.properties.getProperty("resourcename");
  }

  /**
   * Connects the client made by start(), on the configuration's port if it gives one. A failure,
   * such as a wrong password, is logged and fails the start.
   */
  protected void connect() {
    try {
      String port = this.properties.getProperty("port");
      // A missing port passes 0 to the client. The value is trimmed first, so " 5222 " becomes
      // 5222; a non-numeric port throws NumberFormatException, which is handled below as a failed
      // connect.
      this.imclient.connect(port == null ? 0 : Integer.parseInt(port.trim()));
      this.bound = true;
      this.status = RUNNING;
    } catch (Exception e) {
      this.status = STOPPED;
      this.logger.error(RB.getString(this, "IMGateway.errorOperation", this.gatewayType, this.gatewayID, "connect", e.getMessage()));
      // The failure is both logged and rethrown.
      throw new IMGatewayUnableInitializeGatewayException(this.gatewayType, e);
    }
  }

  public void handleMessage(String sender, String message) {
    CFEvent event = new CFEvent(this.gatewayID);
    event.setCfcMethod("onIncomingMessage");
    // Hashtable rejects null values, so a null sender or message throws NullPointerException here.
    Hashtable data = new Hashtable();
    data.put("MESSAGE", message);
    data.put("SENDER", sender);
    event.setData(data);
    event.setGatewayType(this.gatewayType);
    event.setOriginatorID(sender);
    // The boolean from addEvent is ignored; an event the dispatcher refuses is neither retried nor
    // logged here.
    this.gatewayService.addEvent(event);
  }

  /**
   * Sends data MESSAGE to data BUDDYID. Returns "OK", or null when the send fails; the failure is
   * logged.
   */
  public String outgoingMessage(CFEvent cfmsg) {
    Map data = cfmsg.getData();
    try {
      // A missing BUDDYID or MESSAGE passes null to the client. A non-String value throws
      // ClassCastException, which this catch does not handle.
      this.imclient.sendMessage((String) data.get("BUDDYID"), (String) data.get("MESSAGE"));
      return "OK";
    } catch (IOException e) {
      this.logger.error(RB.getString(this, "IMGateway.errorOperation", this.gatewayType, this.gatewayID, "outgoingMessage", e.getMessage()));
      return null;
    }
  }

  public void setCFCListeners(String[] listeners) {
    this.listeners = listeners;
  }

  public void setGatewayID(String id) {
    this.gatewayID = id;
  }

  public String getGatewayID() {
    return this.gatewayID;
  }

  public void stop() {
    this.status = STOPPING;
    // When no client has been created, stop only resets bound and the status.
    if (this.imclient != null)
      this.imclient.disconnect();
    this.bound = false;
    this.status = STOPPED;
  }

  public void restart() {
    stop();
    // Calls the subclass's start again, which has to create and connect the client anew.
    start();
  }

  public int getStatus() {
    return this.status;
  }

  /**
   * A non-static inner class, so every instance belongs to a gateway instance; it carries the
   * gateway type along with the cause.
   */
  public class IMGatewayUnableInitializeGatewayException extends ApplicationException {
    public String gatewayType = null;

    public IMGatewayUnableInitializeGatewayException(String gatewayType, Throwable cause) {
      super(cause);
      this.gatewayType = gatewayType;
    }
  }
}
