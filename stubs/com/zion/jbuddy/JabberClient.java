// Stands in for the IM client library's XMPP client implementation: a Smack TCP connection to the server of the user id's domain.
package com.zion.jbuddy;

import java.io.IOException;
import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

class JabberClient implements IJabberClient {
	private final IClientListener listener;
	private final String userid;
	private final String password;
	private String resourceName;
	private boolean useXMPP = true;
	private boolean secure;
	private boolean required;
	private XMPPTCPConnection connection;

	JabberClient(IClientListener listener, String userid, String password) {
		this.listener = listener;
		this.userid = userid;
		this.password = password;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public void setUseXMPP(boolean useXMPP) {
		this.useXMPP = useXMPP;
	}

	public void setSecure(boolean secure, boolean required) {
		this.secure = secure;
		this.required = required;
	}

	// Port 0 is the default: 5222, or 5223 for direct TLS (secure without XMPP's STARTTLS).
	public void connect(int port) throws IOException {
		try {
			EntityBareJid jid = JidCreate.entityBareFrom(userid);
			boolean directTls = secure && !useXMPP;
			XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
					.setXmppDomain(jid.asDomainBareJid())
					.setHost(jid.getDomain().toString())
					.setPort(port > 0 ? port : directTls ? 5223 : 5222)
					.setUsernameAndPassword(jid.getLocalpart(), password)
					.setSecurityMode(secure && useXMPP ? (required ? SecurityMode.required : SecurityMode.ifpossible) : SecurityMode.disabled);
			if (resourceName != null)
				config.setResource(resourceName);
			if (directTls)
				config.setSocketFactory(SSLSocketFactory.getDefault());
			connection = new XMPPTCPConnection(config.build());
			ChatManager.getInstanceFor(connection).addIncomingListener((from, message, chat) -> {
				if (message.getBody() != null)
					listener.handleMessage(from.toString(), message.getBody());
			});
			connection.connect().login();
		} catch (IOException e) {
			disconnect();
			throw e;
		} catch (Exception e) {
			disconnect();
			throw new IOException(e.getMessage(), e);
		}
	}

	public void sendMessage(String buddy, String message) throws IOException {
		try {
			ChatManager.getInstanceFor(connection).chatWith(JidCreate.entityBareFrom(buddy)).send(message);
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void sendConfigToServer() throws IOException {
		try {
			connection.sendStanza(connection.getStanzaFactory().buildPresenceStanza().ofType(Presence.Type.available).build());
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public void disconnect() {
		if (connection != null)
			connection.disconnect();
	}
}
