/*
 * Wraps one coldfusion.log.Logger and forwards each info, warn, error and debug call, with or
 * without a Throwable, unchanged to the same level of that log.
 */
package coldfusion.eventgateway;

/**
 * The logger that gateways are given, over one of the server's logs.
 */
public class Logger {
	/**
	 * Fully qualified because this class has the same simple name, Logger.
	 */
	private coldfusion.log.Logger log;

	public Logger(coldfusion.log.Logger log) {
		this.log = log;
	}

	public void info(String msg) {
		log.info(msg);
	}

	public void info(String msg, Throwable t) {
		log.info(msg, t);
	}

	public void warn(String msg) {
		log.warn(msg);
	}

	public void warn(String msg, Throwable t) {
		log.warn(msg, t);
	}

	public void error(String msg) {
		log.error(msg);
	}

	public void error(String msg, Throwable t) {
		log.error(msg, t);
	}

	public void debug(String msg) {
		log.debug(msg);
	}

	public void debug(String msg, Throwable t) {
		log.debug(msg, t);
	}
}
