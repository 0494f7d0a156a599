/*
 * Test helper built around one temporary root that is shared for the whole JVM. start copies the
 * working directory's lib into that root and starts CFServer; restart and stop act on the same
 * root. The other helpers read root/logs/eventgateway.log, create empty CFC files in the root,
 * restrict RMI servers to loopback, and poll a condition until it holds.
 */
package coldfusion.eventgateway;

import static org.junit.Assert.fail;

import coldfusion.eventgateway.impl.EventServiceImpl;
import coldfusion.server.CFServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.server.RMISocketFactory;
import java.util.function.BooleanSupplier;

/**
 * Starts the program through CFServer on a temporary copy of lib/.
 */
public class ServerFixture {
	private static File root;

	public static EventServiceImpl start() throws Exception {
		root = Files.createTempDirectory("cfroot").toFile();
		File lib = new File(root, "lib");
		lib.mkdirs();
		// Copies only the top-level entries. Files.copy on a directory creates it empty, without
		// its contents.
		for (File f : new File("lib").listFiles()) {
			Files.copy(f.toPath(), new File(lib, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return restart();
	}

	/** Starts the program again on the same root. */
	public static EventServiceImpl restart() throws Exception {
		return (EventServiceImpl) CFServer.start(root.getPath());
	}

	public static File root() {
		return root;
	}

	public static void stop() throws Exception {
		CFServer.stop();
	}

	public static String eventLog() throws IOException {
		File log = new File(root, "logs/eventgateway.log");
		// An absent log reads as "", so content assertions fail as mismatches instead of throwing
		// IOException.
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	/** An empty listener CFC file in the root. */
	public static String cfc(String name) throws IOException {
		File f = new File(root, name);
		// Leaves an existing file as it is.
		f.createNewFile();
		return f.getPath();
	}

	/** RMI servers of this JVM listen on loopback only. */
	public static void loopbackRMI() throws IOException {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// The JVM allows setSocketFactory only once; a second call throws, so this can run only
		// once per test JVM.
		RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			public Socket createSocket(String h, int p) throws IOException { return new Socket(h, p); }
			public ServerSocket createServerSocket(int p) throws IOException {
				// Backlog of 50, and the socket is bound to the loopback address only.
				return new ServerSocket(p, 50, InetAddress.getLoopbackAddress());
			}
		});
	}

	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// 100 tries, 100 ms apart, give the 10 s in the failure message. The condition is checked
		// before the first sleep, so one that already holds returns at once.
		for (int i = 0; i < 100; i++) {
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("condition not met within 10 s");
	}
}
