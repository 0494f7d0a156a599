// Stand-in for the application server's central configuration client: a delayed store is done at once.
package coldfusion.centralconfig.client;

import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;

public class CentralConfigClientUtil {
	public static void delayStore(ServiceBase service) throws ServiceException {
		service.store();
	}
}
