package coldfusion.eventgateway.fms;

import com.macromedia.fcs.common.SyncInfo;

/**
 * Told when another connection changes a slot of the shared object.
 */
public interface SOEventListener
{
    public void onSODataChange(SyncInfo syncInfo);
}
