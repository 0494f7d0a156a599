// Stand-in for the application server's RMI registry of its data management side.
package coldfusion.flex.rmi;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class DataServicesRMIRegistry {
	private static Registry registry;

	public static int getDefaultPort() {
		return Registry.REGISTRY_PORT;
	}

	public static synchronized void startRegistry() {
		if (registry != null) {
			return;
		}
		try {
			registry = LocateRegistry.createRegistry(getDefaultPort());
		} catch (RemoteException e) {
			registry = null;
		}
	}
}
