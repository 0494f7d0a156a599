// Stand-in for the application server's logger: appends lines to <root>/logs/<name>.log.
package coldfusion.log;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class Logger {
	private final String name;

	public Logger(String name) {
		this.name = name;
	}

	public void info(Object message) {
		log("Information", message, null);
	}

	public void info(Object message, Throwable t) {
		log("Information", message, t);
	}

	public void warn(Object message) {
		log("Warning", message, null);
	}

	public void warn(Object message, Throwable t) {
		log("Warning", message, t);
	}

	public void error(Object message) {
		log("Error", message, null);
	}

	public void error(Object message, Throwable t) {
		log("Error", message, t);
	}

	public void debug(Object message) {
		log("Debug", message, null);
	}

	public void debug(Object message, Throwable t) {
		log("Debug", message, t);
	}

	private synchronized void log(String severity, Object message, Throwable t) {
		File file = new File(ServiceFactory.getLoggingService().getLogDirectory(), name + ".log");
		file.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println("\"" + severity + "\",\"" + Thread.currentThread().getName() + "\",\"" + new Date() + "\",\"" + message + "\"");
			if (t != null) {
				t.printStackTrace(out);
			} else if (message instanceof Throwable) {
				((Throwable) message).printStackTrace(out);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
