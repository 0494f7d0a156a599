// Stand-in for the application server's standard logs.
package coldfusion.log;

public class CFLogs {
	public static final Logger EVENT_LOG = new Logger("eventgateway");
}
