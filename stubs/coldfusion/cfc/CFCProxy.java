// Stand-in for the application server's CFC invoker. It runs no CFML: invoke logs the call to the
// event log and returns null.
package coldfusion.cfc;

import coldfusion.log.CFLogs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CFCProxy {
	private final String path;
	private final Map thisScope = new HashMap();

	public CFCProxy(String path) {
		this.path = path;
	}

	public Object invoke(String method, Object[] args) {
		CFLogs.EVENT_LOG.info("CFCProxy.invoke " + path + " " + method + " " + Arrays.deepToString(args));
		return null;
	}

	public Map getThisScope() {
		return thisScope;
	}
}
