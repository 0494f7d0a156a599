// Stands in for the data management server's AdapterException: a failure of a data management
// adapter, reported to the client.
package flex.data.adapters;

import flex.messaging.MessageException;

public class AdapterException extends MessageException {
}
