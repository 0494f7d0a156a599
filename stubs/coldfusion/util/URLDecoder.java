// Stand-in for the application server's URL decoder.
package coldfusion.util;

import java.nio.charset.StandardCharsets;

public class URLDecoder {
	public static String decode(String s) {
		return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
