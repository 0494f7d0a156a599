/*
 * Carries one gateway event from a gateway to the request handler. The gateway ID is fixed at
 * construction; the type, originator, target CFC path and method, timeout and data map are set
 * afterwards. The handler uses the CFC path and method when they are set, and otherwise the
 * gateway's listener CFCs and onIncomingMessage.
 */
package coldfusion.eventgateway;

import java.util.Map;

public class CFEvent {
	private String gatewayID;
	private String gatewayType;
	private String originatorID;
	private String cfcPath;
	private String cfcMethod;
	private int cfcTimeOut;
	/**
	 * Raw Map, so keys and values are unchecked; gateways here put upper-case keys such as MESSAGE
	 * or BODY.
	 */
	private Map data;

	public CFEvent(String gatewayID) {
		this.gatewayID = gatewayID;
	}

	public String getGatewayID() {
		return gatewayID;
	}

	public String getGatewayType() {
		return gatewayType;
	}

	public void setGatewayType(String gatewayType) {
		this.gatewayType = gatewayType;
	}

	public String getOriginatorID() {
		return originatorID;
	}

	public void setOriginatorID(String originatorID) {
		this.originatorID = originatorID;
	}

	public String getCfcPath() {
		return cfcPath;
	}

	public void setCfcPath(String cfcPath) {
		this.cfcPath = cfcPath;
	}

	public String getCfcMethod() {
		return cfcMethod;
	}

	public void setCfcMethod(String cfcMethod) {
		this.cfcMethod = cfcMethod;
	}

	public int getCfcTimeOut() {
		return cfcTimeOut;
	}

	public void setCfcTimeOut(int cfcTimeOut) {
		this.cfcTimeOut = cfcTimeOut;
	}

	public Map getData() {
		return data;
	}

	public void setData(Map data) {
		this.data = data;
	}

	public String toString() {
		// Shows the gateway ID, type, originator and data, but not the CFC target or the timeout.
		return "CFEvent[" + gatewayID + ", " + gatewayType + ", " + originatorID + ", " + data + "]";
	}
}
