// Stand-in for the application server's error raised to CFML code.
package coldfusion.runtime;

public class ApplicationException extends RuntimeException {
	public ApplicationException() {
	}

	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(Throwable cause) {
		super(cause);
	}
}
