// Stand-in for the application server's contract of the event gateway service: what the host calls.
package coldfusion.server;

public interface EventGatewayService {
	void load() throws ServiceException;

	void start() throws ServiceException;

	void stop() throws ServiceException;
}
