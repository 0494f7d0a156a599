// Stand-in for the application server's user-defined function (a CFC method).
package coldfusion.runtime;

public class UDFMethod {
}
