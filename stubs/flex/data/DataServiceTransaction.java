// Stands in for the data management server's DataServiceTransaction: it collects the changes pushed
// to destinations; commit logs each one (log category DataService.Transaction), rollback drops them.
package flex.data;

import flex.messaging.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DataServiceTransaction {
    public static final String LOG_CATEGORY = "DataService.Transaction";

    private final List<String> changes = new ArrayList<String>();

    public static DataServiceTransaction begin(boolean joinTransaction) {
        return new DataServiceTransaction();
    }

    public void createItem(String destination, Object item) {
        changes.add("create " + destination + " " + item);
    }

    public void updateItem(String destination, Object newVersion, Object previousVersion, String[] properties) {
        changes.add("update " + destination + " " + newVersion + " previous " + previousVersion + " changed "
                + (properties == null ? null : Arrays.asList(properties)));
    }

    public void deleteItem(String destination, Object item) {
        changes.add("delete " + destination + " " + item);
    }

    public void deleteItemWithId(String destination, Map identity) {
        changes.add("deleteid " + destination + " " + identity);
    }

    public void refreshFill(String destination, List fillParameters) {
        changes.add("refreshfill " + destination + " " + fillParameters);
    }

    /**
     * Commit only logs the queued changes and then clears them, whereas the data management
     * server's transaction sends them as messages to the clients of those destinations.
     */
    public void commit() {
        for (String change : changes) {
            Log.getLogger(LOG_CATEGORY).info("Committed " + change);
        }
        changes.clear();
    }

    public void rollback() {
        changes.clear();
    }
}
