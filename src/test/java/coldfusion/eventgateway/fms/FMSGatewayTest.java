/*
 * Tests the FMS gateway, which links CFML listeners to a remote shared object. The start-up method
 * writes a config naming the rtmp URL and shared object so, then registers gateway fms1 with two
 * listener CFCs, starts it and keeps its helper. Tests open their own RemoteSharedObject
 * connection to the same object to check that slot changes flow both ways. They also drive start
 * through broken configs and call CF2FMSTranslator directly. Config files are written into the
 * fixture root under fixed names, so a repeated name overwrites the earlier file.
 */
package coldfusion.eventgateway.fms;

import static org.junit.Assert.*;

import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.ServerFixture;
import coldfusion.eventgateway.fms.FMSGateway.*;
import coldfusion.eventgateway.impl.EventServiceImpl;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.QueryTable;
import coldfusion.xml.rpc.ServiceProxy;
import com.macromedia.fcs.client.RemoteSharedObject;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.*;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FMSGatewayTest {
	/**
	 * The gateway configs and the test clients all connect to this URL.
	 */
	private static final String URL = "rtmp://localhost/app";
	private static EventServiceImpl svc;
	private static FMSGatewayHelper helper;
	private static String[] cfcs;

	/**
	 * Writes text to name under the server root, replacing any existing file, and returns the
	 * file's path.
	 */
	private static String file(String name, String text) throws Exception {
		File f = new File(ServerFixture.root(), name);
		Files.writeString(f.toPath(), text);
		return f.getPath();
	}

	@BeforeClass
	public static void startGateway() throws Exception {
		svc = ServerFixture.start();
		cfcs = new String[] {ServerFixture.cfc("a.cfc"), ServerFixture.cfc("b.cfc")};
		// The config is written as key=value lines; here both required keys, rtmpurl and
		// sharedobject, are present.
		svc.registerGateway("fms1", "FMS", file("fms.cfg", "rtmpurl=" + URL + "\nsharedobject=so\n"), cfcs, "MANUAL");
		svc.startEventGateway("fms1");
		ServerFixture.waitFor(() -> svc.getEventGatewayStatus("fms1") == Gateway.RUNNING);
		// The running gateway's helper is shared by all tests that need it.
		helper = (FMSGatewayHelper) svc.getGateway("fms1").getHelper();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		ServerFixture.stop();
	}

	@Test
	public void slotSetByAnotherConnectionReachesEachListener() throws Exception {
		RemoteSharedObject other = RemoteSharedObject.connect(URL, "so");
		// Setting the slot twice gives the second change an old value (red) to report alongside
		// the new one (blue).
		other.setSlot("color", "red");
		other.setSlot("color", "blue");
		// Each listener CFC gets its own onSync call, so every one is waited for separately.
		for (String cfc : cfcs)
			ServerFixture.waitFor(() -> synced(cfc));
	}

	/**
	 * True when a single event-log line records onSync on cfc for slot color, changing from red to
	 * blue.
	 */
	private static boolean synced(String cfc) {
		try {
			return ServerFixture.eventLog().lines().anyMatch(l -> l.contains(cfc + " onSync ")
					&& l.contains("name=color") && l.contains("oldValue=red") && l.contains("value=blue"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void helperSlotsAreSharedWithOtherConnections() throws Exception {
		RemoteSharedObject other = RemoteSharedObject.connect(URL, "so");
		// The value is a list holding a nested map, so nested translation is checked as well.
		helper.setSharedObjProperty("list", Arrays.asList("x", Map.of("n", 1)));
		// The other connection reads the list as an Object[], while the helper's read below
		// returns a List equal to the one set.
		assertArrayEquals(new Object[] {"x", Map.of("n", 1)}, (Object[]) other.getSlot("list"));
		assertEquals(Arrays.asList("x", Map.of("n", 1)), helper.getSharedObjProperty("list"));
		// A slot that was never set reads as an empty string, not null.
		assertEquals("", helper.getSharedObjProperty("missing"));
	}

	@Test
	public void stoppedOrMisconfiguredGatewayFails() throws Exception {
		// This config has no sharedobject line.
		FMSGateway gw = new FMSGateway("g", file("no-so.cfg", "rtmpurl=" + URL + "\n"));
		FMSGatewayHelper h = (FMSGatewayHelper) gw.getHelper();
		// Before start the helper refuses reads and writes as not running.
		assertThrows(FMSGatewayNotRunningException.class, () -> h.getSharedObjProperty("a"));
		assertThrows(FMSGatewayNotRunningException.class, () -> h.setSharedObjProperty("a", "b"));
		// Start rejects a missing sharedobject, and below a missing rtmpurl, as invalid config.
		assertThrows(FMSGatewayInvalidConfigException.class, gw::start);
		assertThrows(FMSGatewayInvalidConfigException.class,
				new FMSGateway("g", file("no-url.cfg", "sharedobject=so\n"))::start);
		// A config file that does not exist fails earlier, with an initialization exception rather
		// than an invalid-config one.
		assertThrows(FMSGatewayInitializationException.class,
				new FMSGateway("g", new File(ServerFixture.root(), "none.cfg").getPath())::start);
		// An http URL passes the config checks, but start fails and leaves the status STOPPED.
		FMSGateway http = new FMSGateway("g", file("http.cfg", "rtmpurl=http://localhost/app\nsharedobject=so\n"));
		assertThrows(FMSGatewayStartException.class, http::start);
		assertEquals(Gateway.STOPPED, http.getStatus());
	}

	@Test
	public void translatesCfmlValues() throws Exception {
		// A two-row query becomes an array of two maps, each keyed by column name: {id=1, name=a}
		// and {id=2, name=b}.
		QueryTable q = new QueryTable(new String[] {"id", "name"}, new Object[][] {{1, "a"}, {2, "b"}});
		assertArrayEquals(new Object[] {Map.of("id", 1, "name", "a"), Map.of("id", 2, "name", "b")},
				(Object[]) CF2FMSTranslator.translate(q));
		// Lists become Object[] at every level, so the inner list [1] becomes {1}.
		assertArrayEquals(new Object[] {"a", new Object[] {1}},
				(Object[]) CF2FMSTranslator.translate(Arrays.asList("a", Arrays.asList(1))));
		assertEquals(Map.of("k", Map.of("n", true)), CF2FMSTranslator.translate(Map.of("k", Map.of("n", true))));
		Map members = new HashMap();
		members.put("name", "x");
		members.put("run", new UDFMethod());
		members.put("none", null);
		// From a component proxy only plain members survive: the UDFMethod and the null member are
		// dropped, leaving {name=x}.
		assertEquals(Map.of("name", "x"), CF2FMSTranslator.translate(new TemplateProxy(members)));
		Map withNull = new HashMap();
		withNull.put("none", null);
		// A plain map, unlike a component proxy, keeps its null entry.
		assertEquals(withNull, CF2FMSTranslator.translate(withNull));
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<a><b/></a>"))).getElementsByTagName("b");
		// A DOM NodeList is translated to its toString text.
		assertEquals(nodes.toString(), CF2FMSTranslator.translate(nodes));
		// A web-service proxy and a plain Object both throw DataTypeUnsupportedException.
		for (Object o : new Object[] {new ServiceProxy(), new Object()})
			assertThrows(CF2FMSTranslator.DataTypeUnsupportedException.class, () -> CF2FMSTranslator.translate(o));
	}
}
