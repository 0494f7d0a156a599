// Stands in for the IM client library's XMPP client.
package com.zion.jbuddy;

import java.io.IOException;

public interface IJabberClient extends IClient {
	void setResourceName(String resourceName);

	void setUseXMPP(boolean useXMPP);

	void setSecure(boolean secure, boolean required);

	void sendConfigToServer() throws IOException;
}
