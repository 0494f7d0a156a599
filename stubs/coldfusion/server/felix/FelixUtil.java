// Stand-in for the application server's OSGi helper.
package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FelixUtil {
	public static void stopBundle(String name, BundleContext context, ServiceRegistration registration) {
		if (registration != null) {
			registration.unregister();
		}
	}
}
