// Stands in for the IM client library's listener: the client calls it back with each chat message it receives.
package com.zion.jbuddy;

public interface IClientListener {
	void handleMessage(String sender, String message);
}
