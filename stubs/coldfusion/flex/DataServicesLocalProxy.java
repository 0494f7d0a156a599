// Stands in for the application server's side of data management: it keeps each component's items
// (Maps) in memory. A fill parameter is a Map of property values an item must have; an identity is
// a Map of the identity properties. A sync change is a Map: action create (item), update
// (newversion, previousversion) or delete (item).
package coldfusion.flex;

import coldfusion.flex.rmi.DataServicesCFProxy;

import flex.data.DataSyncException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataServicesLocalProxy implements DataServicesCFProxy {
    private final Map<String, List<Map>> components = new HashMap<String, List<Map>>();

    public synchronized Integer count(String component, Object[] params, Map config) {
        return fill(component, params, config).size();
    }

    public synchronized List fill(String component, Object[] params, Map config) {
        List result = new ArrayList();
        for (Map item : items(component)) {
            if (matches(item, params)) {
                result.add(item);
            }
        }
        return result;
    }

    public synchronized boolean fillContains(String component, Object[] params, Object item, Boolean isCreate,
            Map config) {
        return matches((Map) item, params);
    }

    public synchronized Object get(String component, Map identity, Map config) {
        for (Map item : items(component)) {
            if (matches(item, new Object[] { identity })) {
                return item;
            }
        }
        return null;
    }

    public synchronized List sync(String component, List changes, Map config) {
        List<Map> items = new ArrayList<Map>(items(component));
        for (Object o : changes) {
            Map change = (Map) o;
            String action = (String) change.get("action");
            if ("create".equals(action)) {
                items.add((Map) change.get("item"));
            } else if ("update".equals(action)) {
                int i = items.indexOf(change.get("previousversion"));
                if (i < 0) {
                    throw new DataSyncException("Item to update has changed or is gone: " + change.get("previousversion"));
                }
                items.set(i, (Map) change.get("newversion"));
            } else if ("delete".equals(action)) {
                if (!items.remove(change.get("item"))) {
                    throw new DataSyncException("Item to delete has changed or is gone: " + change.get("item"));
                }
            }
        }
        components.put(component, items);
        return new ArrayList(changes);
    }

    private List<Map> items(String component) {
        List<Map> items = components.get(component);
        return items == null ? new ArrayList<Map>() : items;
    }

    private static boolean matches(Map item, Object[] params) {
        for (Object param : params) {
            if (!item.entrySet().containsAll(((Map) param).entrySet())) {
                return false;
            }
        }
        return true;
    }
}
