package coldfusion.eventgateway.flex.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Remote contract for the application server to push Data Management changes into a Flex destination;
 * failures surface as RemoteException.
 */
public interface CFToDataManagementProxy extends Remote
{
	/**
	 * Runs the changes described by the message (an 'action' with its parameters, or
	 * action="batch" with 'changes') in one Data Service transaction. This method returns true if
	 * the transaction was committed else throws error.
	 * 
	 * @param msg
	 * @return boolean true if the transaction was committed else error.
	 */
	public boolean performDataServiceTransaction(Map msg) throws RemoteException;
}
