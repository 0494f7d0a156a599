/*
 * Tests CFDataServicesAdapter against an in-process Flex MessageBroker with a single
 * MessageService. The tests cover local CFC operations, rejected configurations, lookups of a
 * remote proxy, and transactions pushed to the adapter over RMI. adapter builds and starts a
 * destination with the given properties, m builds a map, and call sends one DataMessage. A log
 * target on DataServiceTransaction's category collects commit messages into committed, which
 * pushedTransactions counts.
 */
package coldfusion.eventgateway.flex;

import static flex.data.messages.DataMessage.*;
import static org.junit.Assert.*;

import coldfusion.eventgateway.ServerFixture;
import coldfusion.eventgateway.flex.rmi.CFToDataManagementProxy;
import coldfusion.flex.DataServicesLocalProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import flex.data.DataServiceTransaction;
import flex.data.adapters.JavaAdapter;
import flex.data.messages.DataMessage;
import flex.messaging.*;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.*;
import flex.messaging.security.LoginManager;
import flex.messaging.services.MessageService;
import flex.messaging.util.RedeployManager;
import java.io.IOException;
import java.net.*;
import java.rmi.*;
import java.rmi.server.*;
import java.util.*;
import org.junit.*;

public class CFDataServicesAdapterTest {
	static MessageService service;
	/**
	 * Static and never cleared between tests; Vector is a synchronized list.
	 */
	static List<String> committed = new Vector<>();
	/**
	 * Base URL of the default-port registry on this host; binding names are appended to it.
	 */
	static String rmi = "//localhost:" + DataServicesRMIRegistry.getDefaultPort() + "/";

	@BeforeClass
	public static void broker() throws IOException {
		// Runs before any RMI object is exported, since the socket factory can be set only once.
		ServerFixture.loopbackRMI();
		MessageBroker broker = new MessageBroker(false);
		broker.setLoginManager(new LoginManager());
		broker.setRedeployManager(new RedeployManager());
		service = (MessageService) broker.createService("data-service", MessageService.class.getName());
		broker.addService(service);
		broker.start();
		Log.addTarget(new AbstractTarget() {
			{ level = LogEvent.INFO; addFilter(DataServiceTransaction.LOG_CATEGORY); }
			public void logEvent(LogEvent e) { committed.add(e.message); }
		});
	}

	static CFDataServicesAdapter adapter(String dest, String... kv) {
		Destination d = service.createDestination(dest);
		d.addChannel("rtmp");
		service.addDestination(d);
		ConfigMap p = new ConfigMap(), server = new ConfigMap(), fill = new ConfigMap();
		p.addProperty("server", server);
		server.addProperty("fill-method", fill);
		// A key prefixed with fill: goes into server.fill-method with the prefix removed; any
		// other key goes to the top level. For example, "fill:ordered","false" sets
		// server.fill-method.ordered to false.
		for (int i = 0; i < kv.length; i += 2)
			(kv[i].startsWith("fill:") ? fill : p).addProperty(kv[i].replace("fill:", ""), kv[i + 1]);
		CFDataServicesAdapter a = new CFDataServicesAdapter();
		a.setDestination(d);
		// A bad configuration makes adapter() throw a MessageException, which rejectsBadConfig
		// relies on.
		a.initialize(dest, p);
		d.start();
		return a;
	}

	static Map m(Object... kv) {
		Map m = new HashMap();
		// Alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static Object call(CFDataServicesAdapter a, int op, Object body, Map identity) {
		DataMessage msg = new DataMessage();
		msg.setOperation(op);
		msg.setBody(body);
		msg.setIdentity(identity);
		return a.invoke(msg);
	}

	@Test
	public void localProxy() {
		CFDataServicesAdapter a = adapter("local", "component", "contacts", "fill:use-fill-contains", "true",
				"fill:ordered", "false");
		Map ann = m("id", 1, "name", "Ann"), bob = m("id", 2, "name", "Bob");
		// One SYNC with two create changes stores Ann and Bob. FILL then returns both in creation
		// order, COUNT returns 2, and GET with identity id 2 returns Bob.
		call(a, SYNC_OPERATION, List.of(m("action", "create", "item", ann), m("action", "create", "item", bob)), null);
		assertEquals(List.of(ann, bob), call(a, FILL_OPERATION, null, null));
		assertEquals(2, call(a, COUNT_OPERATION, null, null));
		assertEquals(bob, call(a, GET_OPERATION, null, m("id", 2)));
		Object[] bobs = { m("name", "Bob") };
		// The body is the fill parameters, the changed item and a flag. With use-fill-contains on
		// and ordered false, Bob, who matches name Bob, is expected to be appended, while Ann is
		// expected to skip the fill.
		assertEquals(JavaAdapter.APPEND_TO_FILL, call(a, REFRESH_FILL_OPERATION, new Object[] { bobs, bob, true }, null));
		assertEquals(JavaAdapter.DO_NOT_EXECUTE_FILL, call(a, REFRESH_FILL_OPERATION, new Object[] { bobs, ann, true }, null));
		a = adapter("ordered", "component", "contacts", "fill:use-fill-contains", "true");
		// Without ordered=false, the same change is expected to re-run the fill.
		assertEquals(JavaAdapter.EXECUTE_FILL, call(a, REFRESH_FILL_OPERATION, new Object[] { bobs, bob, true }, null));
	}

	@Test
	public void rejectsBadConfig() {
		// Each configuration matches the error text at the same index: no component, session
		// scope, and auto-refresh false together with use-fill-contains.
		String[][] configs = { { "scope", "request" }, { "component", "c", "scope", "session" },
				{ "component", "c", "fill:use-fill-contains", "true", "fill:auto-refresh", "false" } };
		String[] errors = { "Missing <component>", "session scope", "auto-refresh can be false only" };
		for (int i = 0; i < configs.length; i++) {
			try {
				// The names bad0 to bad2 give each attempt its own destination.
				adapter("bad" + i, configs[i]);
				fail();
			} catch (MessageException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(errors[i]));
			}
		}
	}

	@Test
	public void remoteProxy() throws Exception {
		CFDataServicesAdapter a = adapter("remote", "component", "contacts", "hostname", "localhost", "identity", "t1");
		try {
			// Nothing is bound under cfassembler/t1 yet, so the call fails with a registry-lookup
			// error.
			call(a, COUNT_OPERATION, null, null);
			fail();
		} catch (MessageException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("in RMI registry on 'localhost:"));
		}
		// Binds a local proxy under cfassembler/ plus the identity, the name this adapter looks up
		// on hostname localhost.
		Naming.rebind(rmi + "cfassembler/t1", UnicastRemoteObject.exportObject(new DataServicesLocalProxy(), 0));
		call(a, SYNC_OPERATION, List.of(m("action", "create", "item", m("id", 1))), null);
		assertEquals(1, call(a, COUNT_OPERATION, null, null));
	}

	@Test
	public void pushedTransactions() throws Exception {
		CFDataServicesAdapter a = adapter("pushed", "component", "c", "hostname", "localhost", "allowedIPs", "127.0.0.1");
		// An adapter given allowedIPs is expected to bind a CFToDataManagementProxy under
		// cfdataserviceadapter/ plus its destination ID.
		CFToDataManagementProxy proxy = (CFToDataManagementProxy) Naming.lookup(rmi + "cfdataserviceadapter/pushed");
		Map ann = m("id", 1, "name", "Ann"), ann2 = m("id", 1, "name", "Anne");
		Map[] changes = { m("action", "create", "item", ann),
				m("action", "update", "newversion", ann2, "previousversion", ann, "changes", new String[] { "name" }),
				m("action", "delete", "item", ann2), m("action", "deleteid", "identity", m("id", 1)),
				m("action", "refreshfill", "fillparameters", new Object[] { "x" }) };
		for (Map c : changes)
			assertTrue(proxy.performDataServiceTransaction(c));
		// The batch commits the same five changes again, so committed holds 10 entries and entry i
		// matches changes[i % 5]; for example, i = 7 gives changes[2], the delete.
		assertTrue(proxy.performDataServiceTransaction(m("action", "batch", "changes", changes)));
		assertEquals(10, committed.size());
		for (int i = 0; i < 10; i++)
			assertTrue(committed.get(i).startsWith("Committed " + changes[i % 5].get("action") + " pushed"));
		assertEquals("Committed update pushed {name=Anne, id=1} previous {name=Ann, id=1} changed [name]", committed.get(1));
		try {
			// The second change has no newversion, so the whole batch fails. The count stays at
			// 10, which shows the valid create before it was not committed either.
			proxy.performDataServiceTransaction(m("action", "batch", "changes", new Map[] { changes[0], m("action", "update") }));
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage().contains("update action requires 'newversion'"));
		}
		assertEquals(10, committed.size());
		adapter("denied", "component", "c", "hostname", "localhost", "allowedIPs", "127.0.0.2");
		try {
			((CFToDataManagementProxy) Naming.lookup(rmi + "cfdataserviceadapter/denied")).performDataServiceTransaction(changes[0]);
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage().contains("Permission denied"));
		}
		// stop unbinds the adapter's name, so the lookup then throws NotBoundException.
		a.stop();
		try {
			Naming.lookup(rmi + "cfdataserviceadapter/pushed");
			fail();
		} catch (NotBoundException e) {
		}
	}
}
