// Replacement for the RTMP shared-object client's sync notice: the name of the slot that changed
// and its value before the change.
package com.macromedia.fcs.common;

public class SyncInfo {
	private final String name;
	private final Object oldValue;

	public SyncInfo(String name, Object oldValue) {
		this.name = name;
		this.oldValue = oldValue;
	}

	public String getName() {
		return name;
	}

	public Object getOldValue() {
		return oldValue;
	}
}
