/*
 * Exposes a CFEventGatewayAdapter over RMI so a remote caller can push an AsyncMessage into it. A
 * call is refused with a RemoteException unless the adapter accepts the caller's host.
 */
package coldfusion.eventgateway.flex.rmi;

import coldfusion.eventgateway.flex.CFEventGatewayAdapter;

import flex.messaging.messages.AsyncMessage;

import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

public class CFToFlexProxyServer extends UnicastRemoteObject implements
		CFToFlexProxy
{
	private CFEventGatewayAdapter adapter;
	
	public CFToFlexProxyServer(CFEventGatewayAdapter adapter) throws RemoteException
	{
		this.adapter = adapter;
	}

	public boolean sendToFlexAdapter(AsyncMessage flexMessage) throws RemoteException
	{
		checkPermissions();
		// Exceptions from send are not wrapped here, and true is returned once send returns.
		adapter.send(flexMessage);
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
			// Thrown when getClientHost finds no active remote call, which denies calls made
			// outside RMI.
			throw new RemoteException("Permission denied");
		}
	}
}
