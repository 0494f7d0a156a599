// Stand-in for the application server's licence service. No licence is installed here, so this is
// the developer edition.
package coldfusion.server;

public class LicenseService {
	public boolean isDeveloper() {
		return true;
	}

	public boolean isStandard() {
		return false;
	}
}
