/*
 * Tests the Flex messaging gateway in both directions against one in-process message broker. The
 * start-up method registers and starts gateway flexgw through the event service, then builds a
 * broker with a single message service and the channel my-amf. Each test calls adapter to register
 * a new destination on that shared service, so each test uses its own destination name. Flex-side
 * messages enter through CFEventGatewayAdapter.invoke and are checked in the event log.
 * Gateway-side messages go out through flexgw's outgoingMessage and are read back by polling a
 * subscribed FlexClient.
 */
package coldfusion.eventgateway.flex;

import static org.junit.Assert.*;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.ServerFixture;
import coldfusion.eventgateway.impl.EventServiceImpl;
import flex.messaging.*;
import flex.messaging.client.FlexClient;
import flex.messaging.config.*;
import flex.messaging.messages.*;
import flex.messaging.security.LoginManager;
import flex.messaging.services.MessageService;
import flex.messaging.util.RedeployManager;
import java.io.IOException;
import java.net.*;
import java.util.*;
import org.junit.*;

public class FlexMessagingTest {
	/**
	 * These four fields are set once in start and shared by every test. Destinations added to ms
	 * stay registered for the rest of the class.
	 */
	static EventServiceImpl svc;
	static MessageBroker broker;
	static MessageService ms;
	static String cfc;

	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.loopbackRMI();
		svc = ServerFixture.start();
		cfc = ServerFixture.cfc("flex.cfc");
		String cfg = new java.io.File("gateway/config/flex.cfg").getAbsolutePath();
		// With MANUAL mode the gateway is only registered here, so the next line starts it
		// explicitly.
		svc.registerGateway("flexgw", "FlexMessaging", cfg, new String[] { cfc }, "MANUAL");
		svc.startEventGateway("flexgw");
		// Starting is not assumed to finish at once, so the test polls until the status reads
		// RUNNING.
		ServerFixture.waitFor(() -> svc.getEventGatewayStatus("flexgw") == Gateway.RUNNING);

		broker = new MessageBroker(false);
		broker.setLoginManager(new LoginManager());
		broker.setRedeployManager(new RedeployManager());
		// The settings map is wrapped in a HashMap, so the broker gets a mutable map rather than
		// the fixed one Map.of returns.
		broker.setChannelSettings(new HashMap<>(Map.of("my-amf", new ChannelSettings("my-amf"))));
		ms = (MessageService) broker.createService("message-service", MessageService.class.getName());
		broker.addService(ms);
		broker.start();
		// Binds the broker to the test thread so FlexContext lookups made on this thread find it.
		FlexContext.setThreadLocalMessageBroker(broker);
	}

	@AfterClass
	public static void stop() throws Exception {
		broker.stop();
		ServerFixture.stop();
	}

	/**
	 * Creates destination dest on ms with the my-amf channel and attaches a new adapter to it. The
	 * adapter is initialized with gatewayid, naming the gateway its events go to, and with
	 * allowedIPs when allowed is not null. The destination is started only after initialization.
	 */
	static CFEventGatewayAdapter adapter(String dest, String gatewayid, String allowed) {
		Destination d = ms.createDestination(dest);
		d.addChannel("my-amf");
		ms.addDestination(d);
		CFEventGatewayAdapter a = new CFEventGatewayAdapter();
		a.setDestination(d);
		ConfigMap p = new ConfigMap();
		p.addProperty("gatewayid", gatewayid);
		if (allowed != null)
			p.addProperty("allowedIPs", allowed);
		a.initialize(dest, p);
		d.start();
		return a;
	}

	/**
	 * Map.of rejects null values, so callers pass an empty header map rather than null.
	 */
	static String send(String dest, Object body, Map headers) {
		CFEvent e = new CFEvent("flexgw");
		e.setData(new HashMap(Map.of("DESTINATION", dest, "BODY", body, "HEADERS", headers)));
		return svc.getGateway("flexgw").outgoingMessage(e);
	}

	/**
	 * Returns the message of the RuntimeException that r throws. If r completes normally, the test
	 * fails.
	 */
	static String refusal(Runnable r) {
		try {
			r.run();
		} catch (RuntimeException e) {
			return e.getMessage();
		}
		fail("not refused");
		// Never reached, because fail throws; the line is only needed so the method compiles.
		return null;
	}

	@Test
	public void flexMessageReachesListenerCfc() throws Exception {
		AsyncMessage m = new AsyncMessage();
		m.setDestination("inbox");
		m.setClientId("producer-1");
		m.setBody("hello gateway");
		// The message is handed straight to the adapter with no subscriber, so the only visible
		// effect is the listener call.
		adapter("inbox", "flexgw", null).invoke(m);
		ServerFixture.waitFor(() -> {
			try {
				// All four values must appear on one log line, so matches spread across different
				// lines don't count.
				return ServerFixture.eventLog().lines().anyMatch(l -> l.contains(cfc + " onIncomingMessage ")
						&& l.contains("BODY=hello gateway") && l.contains("DESTINATION=inbox")
						&& l.contains("CLIENTID=producer-1"));
			} catch (IOException e) {
				// The lambda cannot throw the checked IOException, so it is rethrown unchecked.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void gatewayMessageReachesSubscriber() {
		adapter("chat", "flexgw", "127.0.0.1");
		FlexClient fc = broker.getFlexClientManager().getFlexClient(null, true);
		// The session reports push as unsupported, and delivered messages are read by polling the
		// client's my-amf queue.
		FlexContext.setThreadLocalObjects(fc, new FlexSession() {
			public boolean isPushSupported() { return false; }
			public String getId() { return "s1"; }
		}, broker);
		CommandMessage sub = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
		sub.setDestination("chat");
		sub.setClientId("consumer-1");
		// The endpoint header names the same channel that the poll below reads.
		sub.setHeader(Message.ENDPOINT_HEADER, "my-amf");
		broker.routeCommandToService(sub, null);

		// A successful send returns the string "true". The HEADERS map shows up as message
		// headers, as the last assertion checks.
		assertEquals("true", send("chat", "hi flex", Map.of("topic", "news")));
		List<Message> got = fc.poll("my-amf").getMessages();
		assertEquals(1, got.size());
		assertEquals("hi flex", got.get(0).getBody());
		assertEquals("consumer-1", got.get(0).getClientId());
		assertEquals("news", got.get(0).getHeader("topic"));
	}

	@Test
	public void refusalsAreReported() {
		adapter("locked", "flexgw", "192.0.2.1");
		assertTrue(refusal(() -> send("locked", "x", Map.of())).contains("Permission denied"));
		assertTrue(refusal(() -> send("nosuch", "x", Map.of())).contains("no adapter for destination nosuch"));
		// This gateway is constructed but never started, so sending through it is refused.
		assertTrue(refusal(() -> new FlexMessagingGateway("idle", "").outgoingMessage(new CFEvent("idle")))
				.contains("idle is not running"));
		// The adapter targets gateway id idle, which was never registered with svc, so invoke
		// cannot hand the message to a gateway.
		CFEventGatewayAdapter toIdle = adapter("idle", "idle", null);
		assertTrue(refusal(() -> toIdle.invoke(new AsyncMessage())).contains("The gateway may not be running"));
	}
}
