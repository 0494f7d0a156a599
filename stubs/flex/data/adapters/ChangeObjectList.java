// Stands in for the data management server's list of the changes of one sync.
package flex.data.adapters;

import java.util.ArrayList;
import java.util.List;

public class ChangeObjectList extends ArrayList {
    public void copyFrom(List changes) {
        clear();
        addAll(changes);
    }
}
