/*
 * A sample gateway that runs a background thread on start, which posts up to five events to the
 * gateway services. Outgoing message data is printed to standard output. start() and stop() share
 * the shutdown flag with that thread, and the thread stops posting once the flag is set or five
 * events have been sent.
 */
package coldfusion.eventgateway.test;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.eventgateway.GatewayServices;

import java.util.Hashtable;
import java.util.Map;

public class TestGateway implements Gateway {
	private GatewayServices gatewayService = null;
	private String gatewayID = "";
	private String[] listeners = null;
	private boolean shutdown = false;
	private String cfcEntryPoint = "onIncomingMessage";
	/**
	 * Starts at STOPPED, the value stop() leaves. start() moves it to STARTING then RUNNING, and
	 * stop() to STOPPING then STOPPED.
	 */
	private int status = Gateway.STOPPED;
	/**
	 * Replaced by a new thread on every start(). stop() joins whichever thread is current.
	 */
	private Thread listener = null;

	public TestGateway(String id) {
		gatewayID = id;
		gatewayService = GatewayServices.getGatewayServices();
	}

	public String outgoingMessage(CFEvent cfmsg) {
		Map data = cfmsg.getData();
		String message = (String) data.get("MESSAGE");
		System.out.println("Output Message: " + message);
		// Always returns "OK". The message is only printed, and null is printed when MESSAGE is
		// absent.
		return "OK";
	}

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
		status = Gateway.STARTING;
		Runnable r = new Runnable() {
			public void run() {
				eventGenerator();
			}
		};
		listener = new Thread(r);

		shutdown = false;
		listener.start();
		status = Gateway.RUNNING;
	}

	/**
	 * Needs a prior start(), since listener is null until then. Waits at most 10 seconds; an
	 * interrupt ends the wait silently and status still becomes STOPPED.
	 */
	public void stop() {
		status = Gateway.STOPPING;
		shutdown = true;

		if (listener.isAlive()) {
			try {
				listener.join(10000);
			} catch (InterruptedException exception) {
			}
		}

		status = Gateway.STOPPED;
	}

	/**
	 * Reuses the same instance: stop() waits for the old thread, then start() clears shutdown and
	 * starts a new one.
	 */
	public void restart() {
		stop();
		start();
	}

	public int getStatus() {
		return status;
	}

	protected void eventGenerator() {
		int count = 0;
		// If stop() is never called, count runs from 0 to 4. This gives originator IDs message0 to
		// message4 and messages ending in 0 to 4.
		while (!shutdown && count < 5) {
			CFEvent event = new CFEvent(gatewayID);
			event.setCfcMethod(cfcEntryPoint);
			event.setCfcTimeOut(10);
			Hashtable mydata = new Hashtable();
			mydata.put("MESSAGE", "Here is the event data " + count);
			event.setData(mydata);
			event.setGatewayType("TestGateway");
			event.setOriginatorID("message" + count);
			gatewayService.addEvent(event);
			count++;
		}
	}

}
