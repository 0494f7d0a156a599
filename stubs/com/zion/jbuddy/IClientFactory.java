// Stands in for the IM client library's factory; its clients hand on to Smack. No licence can be activated.
package com.zion.jbuddy;

public class IClientFactory {
	public static IClient factory(IClientListener listener, int type, String userid, String password) {
		return new JabberClient(listener, userid, password);
	}

	public static boolean useLicense(int type, String vendor, String license) {
		return false;
	}
}
