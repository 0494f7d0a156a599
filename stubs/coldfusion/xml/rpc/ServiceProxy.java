// Stand-in for the application server's web service proxy.
package coldfusion.xml.rpc;

public class ServiceProxy {
}
