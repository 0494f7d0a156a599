// Replaces opensmpp-sim's console simulator with the SMSC test server the event gateway service starts:
// it hands on to that library's listener, PDU processors and users table, and logs to the given directory.
package org.smpp.smscsim;

import java.io.IOException;

import org.smpp.SmppObject;
import org.smpp.debug.FileDebug;
import org.smpp.debug.FileEvent;
import org.smpp.smscsim.util.Table;

/**
 * start sets up logging, the users table, the processor group and the listener only when none is
 * running. stop ends each processor's session under the group's lock, then the listener and the
 * sender.
 */
public class Simulator {
	private static final int DSIMD2 = 18;

	private SMSCListener smscListener = null;
	private PDUProcessorGroup processors = null;
	private DeliveryInfoSender deliveryInfoSender = null;

	public Simulator() {
	}

	public synchronized void start(int port, String usersFile, String logDir) throws IOException {
		if (smscListener != null) return;
		FileDebug debug = new FileDebug(logDir, "sim.dbg");
		debug.deactivate(SmppObject.DRXTXD2);
		debug.deactivate(SmppObject.DPDUD);
		debug.deactivate(SmppObject.DCOMD);
		debug.deactivate(DSIMD2);
		SmppObject.setDebug(debug);
		SmppObject.setEvent(new FileEvent(logDir, "sim.evt"));
		Table users = new Table(usersFile);
		processors = new PDUProcessorGroup();
		deliveryInfoSender = new DeliveryInfoSender();
		smscListener = new SMSCListenerImpl(port, true);
		smscListener.setAcceptTimeout(1000);
		smscListener.setPDUProcessorFactory(new SimulatorPDUProcessorFactory(processors, new ShortMessageStore(), deliveryInfoSender, users));
		smscListener.start();
		deliveryInfoSender.start();
	}

	public synchronized void stop() throws IOException {
		if (smscListener == null) return;
		synchronized (processors) {
			for (int i = 0; i < processors.count(); i++) {
				((SimulatorPDUProcessor) processors.get(i)).getSession().stop();
			}
		}
		smscListener.stop();
		smscListener = null;
		deliveryInfoSender.stop();
	}

	public boolean isRunning() {
		return smscListener != null;
	}
}
