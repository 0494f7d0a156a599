// Stands in for the data management server's DataMessage: an operation on a data management
// destination, its parameters (body) and the identity of the item it reads.
package flex.data.messages;

import flex.messaging.messages.AsyncMessage;

import java.util.Map;

public class DataMessage extends AsyncMessage {
    public static final int FILL_OPERATION = 0;

    public static final int GET_OPERATION = 1;

    public static final int SYNC_OPERATION = 2;

    public static final int COUNT_OPERATION = 3;

    public static final int REFRESH_FILL_OPERATION = 4;

    private int operation;

    private Map identity;

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public Map getIdentity() {
        return identity;
    }

    public void setIdentity(Map identity) {
        this.identity = identity;
    }
}
