/*
 * Wraps one RemoteSharedObject. connetToFCS opens it from the RTMP URL and the object name and
 * registers this manager as its sync listener; closeConnectionToFCS closes it. Slot reads go
 * through FMS2CFTranslator and slot writes through CF2FMSTranslator. onSync passes each sync
 * notice to every registered SOEventListener. Reading or writing a slot needs a prior connect,
 * because so is null before connect and after close.
 */
package coldfusion.eventgateway.fms;

import com.macromedia.fcs.client.RemoteSharedObject;
import com.macromedia.fcs.client.SyncListener;
import com.macromedia.fcs.common.SyncInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the connection to one shared object of a media server application, reads and writes its
 * slots, and tells the SOEventListeners when another connection changes a slot.
 */
public class FMSManager implements SyncListener
{
    private String rtmpURL;
    private String sharedObject;
    private RemoteSharedObject so = null;
    private List listeners = new ArrayList();

    public FMSManager(String rtmpURL, String sharedObject)
    {
        this.rtmpURL = rtmpURL;
        this.sharedObject = sharedObject;
    }

    public void connetToFCS() throws IOException
    {
        so = RemoteSharedObject.connect(rtmpURL, sharedObject);
        // Registered right after connecting, so sync notices reach onSync from that point on.
        so.addSyncListener(this);
    }

    public void closeConnectionToFCS()
    {
        if (so != null)
            so.close();
        // Set to null even when it was already null, so a second close does nothing.
        so = null;
    }

    public synchronized void addSOEventListener(SOEventListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeSOEventListener(SOEventListener listener)
    {
        listeners.remove(listener);
    }

    public void onSync(SyncInfo info)
    {
        Object[] current;
        synchronized (this)
        {
            // Takes a snapshot under the lock and calls the listeners outside it, so a listener
            // can add or remove listeners during its callback without a
            // ConcurrentModificationException.
            current = listeners.toArray();
        }
        for (int i = 0; i < current.length; i++)
            ((SOEventListener) current[i]).onSODataChange(info);
    }

    public Object getSharedObjValue(String name)
    {
        return FMS2CFTranslator.translate(so.getSlot(name));
    }

    public void setSharedObjValue(String name, Object value)
    {
        so.setSlot(name, CF2FMSTranslator.translate(value));
    }
}
