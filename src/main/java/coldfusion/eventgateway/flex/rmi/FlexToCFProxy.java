package coldfusion.eventgateway.flex.rmi;

import flex.messaging.messages.AsyncMessage;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote contract for forwarding a Flex client's AsyncMessage into the CF event gateway; failures
 * arrive as RemoteException.
 */
public interface FlexToCFProxy extends Remote
{
	/**
	 * A message sent from a flex application will be forwarded via RMI to be sent out to the
	 * CF event gateway. This method returns true if the message was successfully sent out from
	 * CF else throws error.
	 * 
	 * @param flexMesage AsyncMessage instance containing the message sent from Flex.
	 * @return boolean true if message successfully sent out.
	 */
	public boolean sendToCFGateway(AsyncMessage flexMesage) throws RemoteException;
}
