// Stand-in for the application server's runtime service.
package coldfusion.server;

public class RuntimeService {
	public boolean isCommandLineCompile() {
		return false;
	}
}
