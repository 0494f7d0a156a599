// Stand-in for the application server's configuration map: keys are case-insensitive, stored
// upper-case, and a put tells the listener.
package coldfusion.server;

import java.util.HashMap;

public class ConfigMap extends HashMap {
	private transient ConfigMapListener listener;

	public void init(ConfigMapListener listener, String name) {
	}

	public void setConfigMapListener(ConfigMapListener listener) {
		this.listener = listener;
	}

	public void setUnchanged() {
	}

	private static Object key(Object key) {
		return key instanceof String ? ((String) key).toUpperCase() : key;
	}

	public Object get(Object key) {
		return super.get(key(key));
	}

	public Object put(Object key, Object value) {
		Object old = super.put(key(key), value);
		if (listener != null) {
			listener.mapModified(this, key(key), value, old);
		}
		return old;
	}
}
