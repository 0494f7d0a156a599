// Stand-in for the application server's service root: where its lib folder lies.
package coldfusion.server;

import java.io.File;

public class CFService {
	public static String _rootdir = System.getProperty("cf.rootdir", new File("").getAbsolutePath());

	public static File getFile(String name) {
		return new File(new File(_rootdir, "lib"), name);
	}
}
