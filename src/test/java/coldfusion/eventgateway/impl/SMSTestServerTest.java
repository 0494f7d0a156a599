/*
 * Tests the SMPP test server that the event service can start and stop. Each test starts the
 * server fixture; tearDown stops the SMS test server and then the fixture, even if a test already
 * stopped the SMS server itself. Clients bind as system id smstest, and only the password smstest
 * is accepted.
 */
package coldfusion.eventgateway.impl;

import static org.junit.Assert.*;

import coldfusion.eventgateway.ServerFixture;
import coldfusion.server.ServiceRuntimeException;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.smpp.Data;
import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.SubmitSM;

public class SMSTestServerTest {
	private EventServiceImpl svc;

	@Before
	public void setUp() throws Exception {
		svc = ServerFixture.start();
	}

	@After
	public void tearDown() throws Exception {
		svc.stopSMSTestServer();
		ServerFixture.stop();
	}

	private static ServerSocket loopback() throws Exception {
		// Port 0 asks for any free port, with a backlog of 1, on the loopback address only.
		return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	private static Session bind(int port, String password) throws Exception {
		Session s = new Session(new TCPIPConnection("127.0.0.1", port));
		BindTransmitter b = new BindTransmitter();
		b.setSystemId("smstest");
		b.setPassword(password);
		// Expects ESME_ROK for the password smstest and ESME_RINVPASWD for any other password.
		assertEquals(password.equals("smstest") ? Data.ESME_ROK : Data.ESME_RINVPASWD, s.bind(b).getCommandStatus());
		return s;
	}

	@Test
	public void clientBindsAndSubmits() throws Exception {
		int port;
		// A free port is found by opening and closing a socket; the port is released when the try
		// block ends and then reused.
		try (ServerSocket s = loopback()) {
			port = s.getLocalPort();
		}
		svc.startSMSTestServer(port);
		assertTrue(svc.isSMSTestRunning());
		Session s = bind(port, "smstest");
		SubmitSM sm = new SubmitSM();
		sm.setDestAddr("5551234");
		sm.setShortMessage("hello");
		assertEquals(Data.ESME_ROK, s.submit(sm).getCommandStatus());
		s.unbind();
		// The bind with the wrong password is refused, and its session is closed at once.
		bind(port, "wrong").close();
		svc.stopSMSTestServer();
		assertFalse(svc.isSMSTestRunning());
		// The server's debug log lands in logs/sim.dbg0 under the root.
		String log = new String(Files.readAllBytes(new File(ServerFixture.root(), "logs/sim.dbg0").toPath()));
		assertTrue(log.contains("smstest authenticated"));
	}

	@Test
	public void portInUseFails() throws Exception {
		// The socket stays open, so the port is in use and start throws ServiceRuntimeException
		// without leaving the server running.
		try (ServerSocket s = loopback()) {
			svc.startSMSTestServer(s.getLocalPort());
			fail();
		} catch (ServiceRuntimeException e) {
			assertFalse(svc.isSMSTestRunning());
		}
	}
}
