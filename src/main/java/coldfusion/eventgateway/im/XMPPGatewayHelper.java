package coldfusion.eventgateway.im;

import coldfusion.eventgateway.GatewayHelper;

/**
 * Gives listener code the operations of its XMPP gateway.
 */
public class XMPPGatewayHelper implements GatewayHelper {
  private XMPPGateway gateway = null;

  public XMPPGatewayHelper(XMPPGateway gateway) {
    this.gateway = gateway;
  }

  public void sendConfigToServer() {
    this.gateway.sendConfigToServer();
  }
}
