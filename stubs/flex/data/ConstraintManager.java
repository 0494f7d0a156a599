// Stands in for the data management server's check of a destination's security constraint before
// its operations run.
package flex.data;

import flex.data.messages.DataMessage;
import flex.messaging.Destination;
import flex.messaging.config.SecurityConstraint;
import flex.messaging.services.ServiceAdapter;

public class ConstraintManager {
    private final ServiceAdapter adapter;

    public ConstraintManager(ServiceAdapter adapter) {
        this.adapter = adapter;
    }

    public void assertCountAuthorization(DataMessage message) {
        assertAuthorization();
    }

    public void assertReadAuthorization(DataMessage message) {
        assertAuthorization();
    }

    private void assertAuthorization() {
        Destination destination = adapter.getDestination();
        SecurityConstraint constraint = destination.getSecurityConstraint();
        if (constraint != null) {
            destination.getService().getMessageBroker().getLoginManager().checkConstraint(constraint);
        }
    }
}
