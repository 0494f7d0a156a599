package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote contract for the CF gateway to push AsyncMessages into Flex; failures surface as
 * RemoteException.
 */
public interface CFToFlexProxy extends Remote
{
	/**
	 * Sends an AsyncMessage to the Flex messaging server from CF event gateway. This method
	 * returns true if the message was successfully sent else throws error.
	 * 
	 * @param flexMessage
	 * @return boolean true if message successfully sent else error.
	 */
	public boolean sendToFlexAdapter(AsyncMessage flexMessage) throws RemoteException;
}
