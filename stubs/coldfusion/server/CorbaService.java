// Stand-in for the application server's CORBA service (absent here: the factory returns null).
package coldfusion.server;

public interface CorbaService {
	boolean isInstanceOfCorbaProxy(Object o);
}
