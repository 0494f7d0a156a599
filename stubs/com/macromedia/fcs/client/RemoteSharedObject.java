// Replacement for the RTMP shared-object client: no media server can be had, so remote shared
// objects live in memory per (RTMP URL, name); a slot change is sent to every other connection.
package com.macromedia.fcs.client;

import com.macromedia.fcs.common.SyncInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteSharedObject {
	private static final Map<String, Map<String, Object>> slotsByObject = new HashMap<>();
	private static final Map<String, List<RemoteSharedObject>> connectionsByObject = new HashMap<>();

	private final String key;
	private final List<SyncListener> listeners = new ArrayList<>();

	private RemoteSharedObject(String key) {
		this.key = key;
	}

	public static RemoteSharedObject connect(String rtmpURL, String name) throws IOException {
		if (rtmpURL == null || !rtmpURL.startsWith("rtmp://"))
			throw new IOException("cannot connect to " + rtmpURL);
		RemoteSharedObject so = new RemoteSharedObject(rtmpURL + " " + name);
		synchronized (slotsByObject) {
			slotsByObject.computeIfAbsent(so.key, k -> new HashMap<>());
			connectionsByObject.computeIfAbsent(so.key, k -> new ArrayList<>()).add(so);
		}
		return so;
	}

	public void close() {
		synchronized (slotsByObject) {
			connectionsByObject.get(key).remove(this);
		}
	}

	public Object getSlot(String name) {
		synchronized (slotsByObject) {
			return slotsByObject.get(key).get(name);
		}
	}

	public void setSlot(String name, Object value) {
		List<SyncListener> others = new ArrayList<>();
		SyncInfo info;
		synchronized (slotsByObject) {
			info = new SyncInfo(name, slotsByObject.get(key).put(name, value));
			for (RemoteSharedObject so : connectionsByObject.get(key))
				if (so != this)
					others.addAll(so.listeners);
		}
		for (SyncListener listener : others)
			listener.onSync(info);
	}

	public void addSyncListener(SyncListener listener) {
		synchronized (slotsByObject) {
			listeners.add(listener);
		}
	}
}
