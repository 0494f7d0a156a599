// Stand-in for the application server's checked service error.
package coldfusion.server;

public class ServiceException extends Exception {
	public ServiceException(Throwable cause) {
		super(cause);
	}
}
