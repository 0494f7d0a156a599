// Stands in for the data management server's JavaAdapter: a BlazeDS ServiceAdapter that hands each
// DataMessage to the invoke*Operation method of its operation.
package flex.data.adapters;

import flex.data.ConstraintManager;
import flex.data.messages.DataMessage;
import flex.messaging.MessageException;
import flex.messaging.messages.Message;
import flex.messaging.services.ServiceAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dispatches each message, cast to DataMessage, by its operation code to the abstract invoke
 * method for that operation after fetching the assembler. A sync copies the body into a
 * ChangeObjectList, passes it to invokeSyncOperation and returns that same list. validate runs
 * factory setup, settings checks and method lookup before the superclass check, and skips all of
 * it once valid.
 */
public abstract class JavaAdapter extends ServiceAdapter {
    public static final Integer EXECUTE_FILL = 0;

    public static final Integer APPEND_TO_FILL = 1;

    public static final Integer DO_NOT_EXECUTE_FILL = 2;

    protected ConstraintManager constraintManager = new ConstraintManager(this);

    public JavaAdapter(boolean enableManagement) {
        super(enableManagement);
    }

    @Override
    protected void validate() {
        if (isValid()) {
            return;
        }
        initializeFactoryInstance();
        validateInstanceSettings();
        initMethods();
        super.validate();
    }

    @Override
    public Object invoke(Message message) {
        DataMessage dataMessage = (DataMessage) message;
        Object assembler = getAssemblerObject();
        switch (dataMessage.getOperation()) {
        case DataMessage.COUNT_OPERATION:
            return invokeCountOperation(dataMessage, assembler);
        case DataMessage.FILL_OPERATION:
            return invokeFillOperation(dataMessage, assembler, false);
        case DataMessage.GET_OPERATION:
            return invokeGetOperation(dataMessage, assembler);
        case DataMessage.REFRESH_FILL_OPERATION:
            return invokeRefreshFillOperation(dataMessage, assembler);
        case DataMessage.SYNC_OPERATION:
            ChangeObjectList changes = new ChangeObjectList();
            changes.copyFrom(getParamsFromClientArray(dataMessage.getBody()));
            try {
                invokeSyncOperation(assembler, changes);
            } catch (ReflectiveOperationException e) {
                throw new MessageException("Error invoking sync for destination " + getDestination().getId(), e);
            }
            return changes;
        default:
            throw new MessageException("Unknown operation " + dataMessage.getOperation() + " for destination "
                    + getDestination().getId());
        }
    }

    protected List getParamsFromClientArray(Object params) {
        if (params == null) {
            return new ArrayList();
        }
        if (params instanceof Object[]) {
            return new ArrayList(Arrays.asList((Object[]) params));
        }
        return new ArrayList((List) params);
    }

    protected abstract Object getAssemblerObject() throws AdapterException;

    protected abstract void initMethods();

    protected abstract void validateInstanceSettings();

    protected abstract void initializeFactoryInstance();

    protected abstract Integer invokeCountOperation(DataMessage dataMessage, Object assembler);

    protected abstract Object invokeFillOperation(DataMessage dataMessage, Object assembler, boolean singleValue);

    protected abstract Integer invokeRefreshFillOperation(DataMessage dataMessage, Object assembler);

    protected abstract Object invokeGetOperation(DataMessage dataMessage, Object assembler);

    protected abstract void invokeSyncOperation(Object assembler, List changes) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException;
}
