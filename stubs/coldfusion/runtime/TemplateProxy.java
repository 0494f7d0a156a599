// Stand-in for the application server's CFC instance: its members (data and methods) by name.
package coldfusion.runtime;

import java.util.Map;
import java.util.Set;

public class TemplateProxy {
	private final Map members;

	public TemplateProxy(Map members) {
		this.members = members;
	}

	public Set keySet() {
		return members.keySet();
	}

	public Object get(Object key) {
		return members.get(key);
	}
}
