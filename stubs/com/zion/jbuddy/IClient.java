// Stands in for the IM client library's client: connect, send chat messages, disconnect.
package com.zion.jbuddy;

import java.io.IOException;

public interface IClient {
	void connect(int port) throws IOException;

	void sendMessage(String buddy, String message) throws IOException;

	void disconnect();
}
