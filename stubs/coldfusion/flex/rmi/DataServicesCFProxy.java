// Stands in for the application server's data management proxy: the calls a data management
// adapter makes on a component, in process or over RMI.
package coldfusion.flex.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface DataServicesCFProxy extends Remote {
    Integer count(String component, Object[] params, Map config) throws RemoteException;

    List fill(String component, Object[] params, Map config) throws RemoteException;

    boolean fillContains(String component, Object[] params, Object item, Boolean isCreate, Map config)
            throws RemoteException;

    Object get(String component, Map identity, Map config) throws RemoteException;

    List sync(String component, List changes, Map config) throws RemoteException;
}
