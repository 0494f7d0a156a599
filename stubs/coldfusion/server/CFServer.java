// Stand-in for the application server's start-up: runs the event gateway bundle's Activator in an
// embedded Felix framework, then loads and starts the service it registers.
package coldfusion.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CFServer {
	private static Felix felix;
	private static EventGatewayService service;

	public static synchronized EventGatewayService start(String rootDir) throws Exception {
		CFService._rootdir = new File(rootDir).getAbsolutePath();
		Map config = new HashMap();
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.bootdelegation", "*");
		config.put("org.osgi.framework.bundle.parent", "framework");
		felix = new Felix(config);
		felix.start();

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "eventgateways");
		manifest.getMainAttributes().putValue("Bundle-Activator", "coldfusion.eventgateway.impl.Activator");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		BundleContext context = felix.getBundleContext();
		Bundle bundle = context.installBundle("eventgateways", new ByteArrayInputStream(jar.toByteArray()));
		bundle.start();

		ServiceReference ref = context.getServiceReference(EventGatewayService.class.getName());
		service = (EventGatewayService) context.getService(ref);
		ServiceFactory.setEventProcessorService(service);
		service.load();
		service.start();
		return service;
	}

	public static synchronized void stop() throws Exception {
		if (felix == null) {
			return;
		}
		service.stop();
		felix.stop();
		felix.waitForStop(10000);
		felix = null;
	}

	public static void main(String[] args) throws Exception {
		start(CFService._rootdir);
		System.out.println("Event gateway service started in " + CFService._rootdir + "; Ctrl-C stops it.");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		Thread.currentThread().join();
	}
}
