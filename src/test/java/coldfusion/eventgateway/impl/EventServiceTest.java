/*
 * Tests EventServiceImpl directly: setUp starts the server fixture before each test and tearDown
 * stops it after. The tests cover enabling and disabling, saving to lib/neo-event.xml and
 * reloading on restart, and validation of gateway types and instances. They also cover start, stop
 * and start timeouts, event counting, the built-in CFML gateway and the loggers. Listener calls
 * are checked through the log lines the CFCProxy stub writes instead of running CFML. Expected
 * failures are matched by message text through fails.
 */
package coldfusion.eventgateway.impl;

import static coldfusion.eventgateway.ServerFixture.cfc;
import static coldfusion.eventgateway.ServerFixture.eventLog;
import static coldfusion.eventgateway.ServerFixture.root;
import static coldfusion.eventgateway.ServerFixture.waitFor;
import static org.junit.Assert.*;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.ServerFixture;
import coldfusion.eventgateway.test.TestGateway;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventServiceTest {
	private EventServiceImpl svc;

	/** A gateway whose start outlasts its type's timeout. */
	public static class SlowGateway extends TestGateway {
		public SlowGateway(String id) {
			super(id);
		}

		public void start() {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			super.start();
		}
	}

	@Before
	public void setUp() throws Exception {
		svc = ServerFixture.start();
	}

	@After
	public void tearDown() throws Exception {
		ServerFixture.stop();
	}

	/**
	 * Passes only when call throws an Exception whose message contains message. The AssertionError
	 * from fail is not an Exception, so it escapes the catch and fails the test.
	 */
	private static void fails(String message, Callable call) {
		try {
			call.call();
			fail("no error: " + message);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * Returns the saved configuration file as text, so tests can see what was persisted.
	 */
	private String config() throws Exception {
		return new String(Files.readAllBytes(new File(root(), "lib/neo-event.xml").toPath()));
	}

	@Test
	public void startsFromBundleAndStops() throws Exception {
		// The started service is the one the service factory hands out as the event processor.
		assertSame(svc, ServiceFactory.getEventProcessorService());
		assertEquals(4, svc.getStatus());
		waitFor(() -> svc.getEventGatewayStatus("CFML") == Gateway.RUNNING);
		svc.setEnable(false);
		assertEquals(16, svc.getStatus());
		assertEquals(Gateway.STOPPED, svc.getGateway("CFML").getStatus());
		// Disabling is saved at once, as a false boolean in the config file.
		assertTrue(config().contains("<boolean>false</boolean>"));
		svc.setEnable(true);
		// Enabling again brings the CFML gateway back to RUNNING.
		waitFor(() -> svc.getEventGatewayStatus("CFML") == Gateway.RUNNING);
	}

	@Test
	public void configurationIsStoredAndCapped() throws Exception {
		svc.registerGatewayType("Test2", "second", TestGateway.class.getName(), 5, false);
		// The lowercase mode "manual" is accepted.
		svc.registerGateway("t2", "Test2", "", new String[0], "manual");
		svc.updateGatewayMode("t2", "Disabled");
		svc.setThreadpoolsize(8);
		svc.setMaxqueuesize(500);
		// The requested sizes 8 and 500 read back as 1 and 10, so both settings are capped.
		assertEquals(1, svc.getGlobals().get("THREADPOOLSIZE"));
		assertEquals(10, svc.getGlobals().get("MAXQUEUESIZE"));
		assertTrue(config().contains("Test2"));
		ServerFixture.stop();
		// Stopping and restarting reloads the saved file: the DISABLED mode and the type
		// description survive.
		svc = ServerFixture.restart();
		assertEquals("DISABLED", svc.getGatewayInfo("t2").get("MODE"));
		assertEquals("second", svc.getGatewayTypeInfo("Test2").get("DESCRIPTION"));
		svc.startEventGateway("t2");
		// Starting a disabled gateway creates no instance.
		assertNull(svc.getGateway("t2"));
	}

	@Test
	public void typesAndInstances() throws Exception {
		fails("not found", () -> { svc.registerGatewayType("X", "", "no.such.Gw", 5, false); return null; });
		// String exists but does not implement the gateway interface, so registration is refused.
		fails("must implement", () -> { svc.registerGatewayType("X", "", String.class.getName(), 5, false); return null; });
		fails("startup mode", () -> { svc.registerGateway("a", "Test", "", new String[0], "sometimes"); return null; });
		// A listener path that does not exist is refused, even with the {cf.rootdir} prefix.
		fails("does not exist", () -> { svc.registerGateway("a", "Test", "", new String[] { "{cf.rootdir}/none.cfc" }, "AUTO"); return null; });
		fails("startup mode", () -> { svc.updateGatewayMode("CFML", "never"); return null; });
		// Creating a.cfc under the root lets the same path resolve below.
		cfc("a.cfc");
		svc.registerGateway("a", "Test", "", new String[] { "{cf.rootdir}/a.cfc" }, "auto");
		svc.startEventGateway("a");
		// The listener is stored as a canonical path with {cf.rootdir} expanded.
		assertEquals(new File(root(), "a.cfc").getCanonicalPath(), svc.getGatewayCFCListeners("a")[0]);
		// Removing a type also removes its instances, so both lookups below return null.
		svc.removeGatewayType("Test");
		assertNull(svc.getGatewayInfo("a"));
		assertNull(svc.getGatewayTypeInfo("Test"));
		fails("Unknown event gateway instance", () -> { svc.removeGateway("a"); return null; });
		fails("Unknown event gateway type", () -> { svc.removeGatewayType("Test"); return null; });
	}

	@Test
	public void controlAndTimeout() throws Exception {
		// The error message includes the unknown id.
		fails("Unknown event gateway instance: nope", () -> { svc.startEventGateway("nope"); return null; });
		svc.stopEventGateway("CFML");
		assertEquals(Gateway.STOPPED, svc.getEventGatewayStatus("CFML"));
		svc.restartEventGateway("CFML");
		assertEquals(Gateway.RUNNING, svc.getEventGatewayStatus("CFML"));
		svc.registerGatewayType("Slow", "", SlowGateway.class.getName(), 1, true);
		svc.registerGateway("slow", "Slow", "", new String[0], "MANUAL");
		// The 1500 ms start exceeds the 1-second timeout, so the service logs the timeout. The
		// check polls because that entry appears only after the second has passed.
		svc.startEventGateway("slow");
		waitFor(() -> {
			try {
				return eventLog().contains("slow (" + SlowGateway.class.getName() + ") did not start within 1 seconds");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void deliversEventsAndCounts() throws Exception {
		String listener = cfc("listener.cfc");
		// On start the test gateway emits five events, message0 to message4, as the checks below
		// expect.
		svc.registerGateway("test", "Test", "", new String[] { listener }, "MANUAL");
		svc.startEventGateway("test");
		waitFor(() -> svc.getEventsIn("test") == 5);
		String log = eventLog();
		for (int i = 0; i < 5; i++) {
			assertTrue(log.contains("CFCProxy.invoke " + listener + " onIncomingMessage [CFEvent[test, TestGateway, message" + i));
		}
		svc.incrementEventsOut("test");
		// One increment gives outcount 1, while incount still holds the five inbound events.
		assertEquals(1, svc.getGatewayStats("test").outcount);
		assertEquals(5, svc.getGatewayStats("test").incount);
		svc.resetEventsIn("test");
		svc.resetEventsOut("test");
		// After both resets each counter reads 0.
		assertEquals(0, svc.getEventsIn("test") + svc.getEventsOut("test"));

		String other = cfc("other.cfc");
		svc.setCFCListeners("test", new String[] { other });
		assertArrayEquals(new String[] { other }, svc.getGatewayCFCListeners("test"));
		svc.stopEventGateway("test");
		// After the restart another five events arrive, counted from zero after the reset, and go
		// only to the new listener.
		svc.startEventGateway("test");
		waitFor(() -> svc.getEventsIn("test") == 5);
		assertTrue(eventLog().contains("CFCProxy.invoke " + other + " onIncomingMessage"));
	}

	@Test
	public void cfmlGatewayQueuesEvents() throws Exception {
		waitFor(() -> svc.getEventGatewayStatus("CFML") == Gateway.RUNNING);
		String target = cfc("target.cfc");
		Map data = new HashMap();
		data.put("cfcpath", target);
		data.put("method", "onCall");
		// A non-numeric timeout does not stop the event from being accepted.
		data.put("timeout", "x");
		CFEvent msg = new CFEvent("CFML");
		msg.setData(data);
		assertEquals("true", svc.getGateway("CFML").outgoingMessage(msg));
		waitFor(() -> svc.getEventsIn("CFML") == 1);
		assertTrue(eventLog().contains("CFCProxy.invoke " + target + " onCall [CFEvent[CFML, CFMLGateway, CFMLGateway"));
		// An event with no data is also accepted with "true".
		assertEquals("true", svc.getGateway("CFML").outgoingMessage(new CFEvent("CFML")));
		Thread.sleep(300);
		// After 300 ms the count is still 1, so the event with no data reached no listener.
		assertEquals(1, svc.getEventsIn("CFML"));
	}

	@Test
	public void testGatewayPrintsAndLoggersWrite() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard output goes to a buffer, with auto-flush on, while the test gateway prints.
		System.setOut(new PrintStream(buf, true));
		try {
			CFEvent msg = new CFEvent("t");
			msg.setData(Map.of("MESSAGE", "hello"));
			assertEquals("OK", new TestGateway("t").outgoingMessage(msg));
		} finally {
			// Restoring in finally keeps System.out intact even if the assertion throws.
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("Output Message: hello"));
		svc.getLogger().info("to the event log");
		// A named logger writes to logs/<name>.log, here logs/mygateway.log, instead of the event
		// log.
		svc.getLogger("mygateway").warn("to my log");
		assertTrue(eventLog().contains("to the event log"));
		assertTrue(new String(Files.readAllBytes(new File(root(), "logs/mygateway.log").toPath())).contains("to my log"));
	}
}
