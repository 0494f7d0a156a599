package coldfusion.eventgateway;

/**
 * A started gateway with its type and its counts of events in and out.
 */
public class GatewayInfo {
	private Gateway gw;
	private String type;
	public long incount = 0L;
	public long outcount = 0L;

	public GatewayInfo(Gateway gw, String type) {
		this.gw = gw;
		this.type = type;
	}

	public Gateway getGw() {
		return gw;
	}

	public String getType() {
		return type;
	}
}
