package coldfusion.eventgateway;

/**
 * Base of gateways that only open and close a connection: status, listeners and start, stop and
 * restart around startGateway and stopGateway.
 */
public abstract class GenericGateway implements Gateway {
	protected String gatewayID;
	protected String[] listeners = new String[0];
	protected int status = STOPPED;

	public GenericGateway(String gatewayID) {
		this.gatewayID = gatewayID;
	}

	public abstract void startGateway() throws Exception;

	public abstract void stopGateway();

	public void setCFCListeners(String[] listeners) {
		this.listeners = listeners;
	}

	public void setGatewayID(String id) {
		this.gatewayID = id;
	}

	public String getGatewayID() {
		return gatewayID;
	}

	/**
	 * A failed start leaves the gateway stopped and rethrows the failure.
	 */
	public void start() {
		status = STARTING;
		try {
			startGateway();
			status = RUNNING;
		} catch (RuntimeException e) {
			status = STOPPED;
			throw e;
		} catch (Exception e) {
			status = STOPPED;
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		status = STOPPING;
		stopGateway();
		status = STOPPED;
	}

	public void restart() {
		stop();
		start();
	}

	public int getStatus() {
		return status;
	}
}
