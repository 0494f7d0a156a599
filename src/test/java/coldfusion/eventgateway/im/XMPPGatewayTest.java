/*
 * Tests the XMPP gateway against a local prosody server. The start-up method registers accounts gw
 * and buddy with prosodyctl, then launches prosody in the foreground and polls until its port
 * accepts a socket. The start helper writes a config for account gw with a resource named after
 * the gateway id. It registers a gateway with that id and im.cfc as listener, starts it and waits
 * for the status the test expects. Results are read from the event log, which persists across this
 * class's tests because the server fixture starts only once.
 */
package coldfusion.eventgateway.im;

import static org.junit.Assert.*;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.ServerFixture;
import coldfusion.eventgateway.impl.EventServiceImpl;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.*;
import org.jxmpp.jid.impl.JidCreate;

// Runs against prosody on 127.0.0.1:15222 (src/test/resources/prosody-test.cfg.lua), data in the server root.
public class XMPPGatewayTest {
	/**
	 * The prosody process is kept so stopServers can destroy it.
	 */
	private static Process prosody;
	private static EventServiceImpl svc;
	private static String cfc;

	@BeforeClass
	public static void startServers() throws Exception {
		svc = ServerFixture.start();
		File root = ServerFixture.root();
		String cfg = new File("src/test/resources/prosody-test.cfg.lua").getAbsolutePath();
		for (String user : new String[] {"gw", "buddy"})
			new ProcessBuilder("prosodyctl", "--config", cfg, "register", user, "localhost", "secret").directory(root).inheritIO().start().waitFor();
		prosody = new ProcessBuilder("prosody", "-F", "--config", cfg).directory(root).inheritIO().start();
		ServerFixture.waitFor(() -> {
			// The socket opens only once prosody is listening, and try-with-resources closes it at
			// once.
			try (Socket s = new Socket("127.0.0.1", 15222)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		cfc = ServerFixture.cfc("im.cfc");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		ServerFixture.stop();
		prosody.destroy();
	}

	/**
	 * The caller's config is appended after the defaults. The wrong-password test therefore relies
	 * on its repeated password key taking effect.
	 */
	private static XMPPGateway start(String id, String config, int status) throws Exception {
		File f = new File(ServerFixture.root(), id + ".cfg");
		Files.writeString(f.toPath(), "userid=gw@localhost\npassword=secret\nport=15222\nresourcename=" + id + "\n" + config);
		svc.registerGateway(id, "XMPP", f.getPath(), new String[] {cfc}, "MANUAL");
		svc.startEventGateway(id);
		// Callers expect RUNNING, STARTING or STOPPED; the wait ends once the gateway's status
		// equals that value.
		ServerFixture.waitFor(() -> svc.getEventGatewayStatus(id) == status);
		return (XMPPGateway) svc.getGateway(id);
	}

	/**
	 * Matches text anywhere in the whole event log, including entries written by earlier tests.
	 */
	private static boolean logged(String text) {
		try {
			return ServerFixture.eventLog().contains(text);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void startConnectsAndTriesTheLicenceOnce() throws Exception {
		start("plain", "", Gateway.RUNNING);
		// Requests TLS with securerequirement=false.
		start("tls", "secureprotocol=TLS\nsecurerequirement=false\n", Gateway.RUNNING);
		// split gives two parts when the text occurs exactly once and not at the very end. So two
		// started gateways produce a single "licence is invalid" entry; two entries would give
		// three parts.
		assertEquals(2, ServerFixture.eventLog().split("licence is invalid").length);
		svc.stopEventGateway("plain");
		svc.stopEventGateway("tls");
	}

	@Test
	public void chatMessagesGoBothWays() throws Exception {
		XMPPGateway gw = start("chat", "", Gateway.RUNNING);
		XMPPTCPConnection buddy = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain("localhost").setHost("localhost").setPort(15222)
				.setSecurityMode(SecurityMode.disabled).setUsernameAndPassword("buddy", "secret").build());
		// The buffer is appended from the chat listener callback and read by the polling check
		// below.
		StringBuffer received = new StringBuffer();
		ChatManager chats = ChatManager.getInstanceFor(buddy);
		chats.addIncomingListener((from, message, chat) -> received.append(from + ":" + message.getBody()));
		buddy.connect().login();
		chats.chatWith(JidCreate.entityBareFrom("gw@localhost")).send("hello gateway");
		// The inbound event carries buddy's bare address as both the originator and SENDER.
		ServerFixture.waitFor(() -> logged("onIncomingMessage [CFEvent[chat, XMPP, buddy@localhost, {MESSAGE=hello gateway, SENDER=buddy@localhost}]"));

		CFEvent out = new CFEvent("chat");
		Map data = new HashMap();
		data.put("BUDDYID", "buddy@localhost");
		data.put("MESSAGE", "hello buddy");
		out.setData(data);
		// outgoingMessage returns "OK" once it has sent the chat message to BUDDYID.
		assertEquals("OK", gw.outgoingMessage(out));
		ServerFixture.waitFor(() -> received.toString().equals("gw@localhost:hello buddy"));
		buddy.disconnect();
		svc.stopEventGateway("chat");
	}

	@Test
	public void unknownProtocolOrWrongPasswordFailsTheStart() throws Exception {
		// An unknown protocol leaves the gateway in STARTING, and the failure only shows in the
		// log.
		start("odd", "secureprotocol=XYZ\n", Gateway.STARTING);
		ServerFixture.waitFor(() -> logged("XMPPGateway$IMGatewayUnknownSecureProtocolException"));
		// A rejected password brings the gateway to STOPPED, with the server's not-authorized
		// reason logged.
		start("bad", "password=wrong\n", Gateway.STOPPED);
		ServerFixture.waitFor(() -> logged("XMPP gateway bad: connect failed") && logged("not-authorized"));
		assertEquals(Gateway.STOPPED, svc.getEventGatewayStatus("bad"));
	}

	@Test
	public void helperSendsPresenceUntilStopped() throws Exception {
		XMPPGatewayHelper helper = (XMPPGatewayHelper) start("helper", "", Gateway.RUNNING).getHelper();
		helper.sendConfigToServer();
		svc.stopEventGateway("helper");
		assertEquals(Gateway.STOPPED, svc.getEventGatewayStatus("helper"));
		// While the gateway was running, sendConfigToServer logged no failure.
		assertFalse(logged("helper: sendConfigToServer failed"));
		// After stop the same call fails, and the helper logs the failure instead of throwing.
		helper.sendConfigToServer();
		assertTrue(logged("helper: sendConfigToServer failed"));
	}
}
