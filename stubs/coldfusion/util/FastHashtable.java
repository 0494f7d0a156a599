// Stand-in for the application server's hashtable.
package coldfusion.util;

import java.util.Hashtable;

public class FastHashtable extends Hashtable {
}
