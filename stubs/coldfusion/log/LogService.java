// Stand-in for the application server's logging service: logs lie in <root>/logs.
package coldfusion.log;

import coldfusion.server.CFService;

import java.io.File;

public class LogService {
	public String getLogDirectory() {
		return new File(CFService._rootdir, "logs").getPath();
	}

	public Logger getUserLog(String name) {
		return new Logger(name);
	}
}
