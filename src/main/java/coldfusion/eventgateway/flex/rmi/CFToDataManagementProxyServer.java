/*
 * Exposes a CFDataServicesAdapter over RMI; the UnicastRemoteObject constructor exports the
 * object. Each remote performDataServiceTransaction call first has the adapter check the caller's
 * host, then passes the message map on to the adapter.
 */
package coldfusion.eventgateway.flex.rmi;

import coldfusion.eventgateway.flex.CFDataServicesAdapter;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

public class CFToDataManagementProxyServer extends UnicastRemoteObject implements
		CFToDataManagementProxy
{
	private CFDataServicesAdapter adapter;

	public CFToDataManagementProxyServer(CFDataServicesAdapter adapter) throws RemoteException
	{
		this.adapter = adapter;
	}

	public boolean performDataServiceTransaction(Map msg) throws RemoteException
	{
		// Runs before anything is forwarded, so a rejected host never reaches the adapter.
		checkPermissions();
		try
		{
			adapter.performDataServiceTransaction(msg);
		}
		catch (Exception e)
		{
			// Any adapter failure becomes a RemoteException that keeps the original as its cause,
			// so true is returned only when no exception occurred.
			throw new RemoteException("Error performing Data Management transaction: " + e.getMessage(), e);
		}
		return true;
	}
	
	private void checkPermissions() throws RemoteException
	{
		try
		{
			final String host = getClientHost();
			if (!adapter.verifyHost(host))
				throw new RemoteException("Permission denied");
		}
		catch (ServerNotActiveException e)
		{
			// getClientHost raises this when the call did not come through an RMI dispatch, so
			// such calls are denied as well.
			throw new RemoteException("Permission denied");
		}
	}
}
