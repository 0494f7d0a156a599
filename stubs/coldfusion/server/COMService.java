// Stand-in for the application server's COM service (absent here: the factory returns null).
package coldfusion.server;

public interface COMService {
	boolean isInstanceOfCOMProxy(Object o);
}
