// Stand-in for the application server's CFML page functions. Decrypt is no working decoder: it
// returns null.
package coldfusion.runtime;

public class CFPage {
	public static String Decrypt(String text, String key) {
		return null;
	}
}
