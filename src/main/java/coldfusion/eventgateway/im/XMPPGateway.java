/*
 * Runs an instant-messaging gateway over XMPP, optionally secured with TLS or SSL. The constructor
 * reads the secure protocol and requirement flag from the gateway properties and then builds the
 * helper. start() uses those fields to set up a new Jabber client from the factory, then calls
 * connect(). sendConfigToServer() and getHelper() work on the client and helper kept in fields.
 */
package coldfusion.eventgateway.im;

import coldfusion.eventgateway.GatewayHelper;
import coldfusion.eventgateway.impl.EventServiceImpl;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import com.zion.jbuddy.IClientFactory;
import com.zion.jbuddy.IJabberClient;

import java.io.IOException;

public class XMPPGateway extends IMGateway {
  /**
   * Created once in the constructor, after the security settings are loaded, and returned
   * unchanged by getHelper().
   */
  private XMPPGatewayHelper helper = null;

  private String protocol = null;

  private String stRequired = null;

  /**
   * Stays false unless securerequirement equals "true" in any case, so "TRUE" gives true while
   * "yes" or a missing key gives false.
   */
  private boolean isRequired = false;

  public XMPPGateway(String id, String configPath) {
    super(id, configPath, "XMPP");
    // Reads the inherited properties, so it has to run after super().
    loadSecurityConfig();
    helper = new XMPPGatewayHelper(this);
  }

  public void start() {
    this.status = STARTING;
    logger.info(RB.getString(this, "IMGateway.connecting", "XMPP", this.gatewayID, this.userid));
    EventServiceImpl eventService = (EventServiceImpl) ServiceFactory.getEventProcessorService();
    eventService.initializeJBuddyIMGateway();
    this.bound = false;
    // A new client is made on each start. If the factory returns null, the resource name and
    // security steps are skipped but connect() still runs.
    this.imclient = IClientFactory.factory(this, 50, this.userid, this.password);
    if (this.imclient != null)
      ((IJabberClient) this.imclient).setResourceName(this.resourceName);
    // Without a secureprotocol property, no secure settings are applied to the client.
    if (this.protocol != null && this.imclient != null)
      if (this.protocol.equalsIgnoreCase("TLS") || this.protocol.equalsIgnoreCase("TSL")) {
        logger.info(RB.getString(this, "IMGateway.secureconnecting", "XMPP", this.gatewayID, "TLS"));
        ((IJabberClient) this.imclient).setUseXMPP(true);
        ((IJabberClient) this.imclient).setSecure(true, this.isRequired);
      } else if (this.protocol.equalsIgnoreCase("SSL")) {
        logger.info(RB.getString(this, "IMGateway.secureconnecting", "XMPP", this.gatewayID, "SSL"));
        ((IJabberClient) this.imclient).setUseXMPP(false);
        ((IJabberClient) this.imclient).setSecure(true, this.isRequired);
      } else {
        // Thrown before connect(), so status stays STARTING and the new client is never connected.
        throw new IMGatewayUnknownSecureProtocolException(this.userid, this.protocol);
      }
    connect();
  }

  private void loadSecurityConfig() {
    try {
      this.protocol = this.properties.getProperty("secureprotocol");
      this.stRequired = this.properties.getProperty("securerequirement");
      if (this.stRequired != null)
        this.isRequired = (this.stRequired != null && this.stRequired.equalsIgnoreCase("true"));
    } catch (Exception e) {
      throw new IMGateway.IMGatewayUnableInitializeGatewayException("XMPPGateway", e);
    }
  }

  public void sendConfigToServer() {
    try {
      ((IJabberClient) this.imclient).sendConfigToServer();
    } catch (IOException e) {
      // The error is logged and not rethrown, so callers get no sign of the failure.
      this.logger.error(RB.getString(this, "IMGateway.errorOperation", this.gatewayType, this.gatewayID, "sendConfigToServer", e.getMessage()));
    }
  }

  public GatewayHelper getHelper() {
    return this.helper;
  }

  public class IMGatewayUnknownSecureProtocolException extends ApplicationException {
    public String userid = null;

    public String protocol = null;

    public IMGatewayUnknownSecureProtocolException(String userid, String protocol) {
      this.userid = userid;
      this.protocol = protocol;
    }
  }
}
