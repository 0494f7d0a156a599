package coldfusion.eventgateway;

/**
 * What every event gateway implements. The service builds it, hands it its listener CFCs, and
 * starts and stops it; status is one of the values below.
 */
public interface Gateway {
	public static final int STARTING = 1;
	public static final int RUNNING = 2;
	public static final int STOPPING = 3;
	public static final int STOPPED = 4;

	public String outgoingMessage(CFEvent cfmsg);

	public void setCFCListeners(String[] listeners);

	public GatewayHelper getHelper();

	public void setGatewayID(String id);

	public String getGatewayID();

	public void start();

	public void stop();

	public void restart();

	public int getStatus();
}
