// Stands in for the data management server's DataSyncException: a sync change that conflicts
// with the item kept on the server.
package flex.data;

import flex.messaging.MessageException;

public class DataSyncException extends MessageException {
    public DataSyncException(String message) {
        super(message);
    }
}
