// Replacement for the RTMP shared-object client: receives the sync notices of a shared object.
package com.macromedia.fcs.client;

import com.macromedia.fcs.common.SyncInfo;

public interface SyncListener {
	void onSync(SyncInfo info);
}
