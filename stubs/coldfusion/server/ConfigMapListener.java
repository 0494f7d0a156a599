// Stand-in for the application server's listener of configuration changes.
package coldfusion.server;

public interface ConfigMapListener {
	void mapModified(Object map, Object key, Object value, Object oldValue);
}
