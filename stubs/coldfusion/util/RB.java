// Stand-in for the application server's message bundles: <caller's package>/RB.properties.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class RB {
	public static String getString(Object caller, String key, Object... args) {
		Class c = caller instanceof Class ? (Class) caller : caller.getClass();
		ResourceBundle bundle = ResourceBundle.getBundle(c.getPackage().getName() + ".RB", java.util.Locale.ROOT, c.getClassLoader());
		return MessageFormat.format(bundle.getString(key), args);
	}
}
