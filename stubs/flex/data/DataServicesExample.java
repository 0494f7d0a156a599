// Example of the data management server's part: a BlazeDS destination served by a
// CFDataServicesAdapter (in process, no <hostname>) that runs one operation of each kind.
package flex.data;

import coldfusion.eventgateway.flex.CFDataServicesAdapter;

import flex.data.adapters.JavaAdapter;
import flex.data.messages.DataMessage;
import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.ConsoleTarget;
import flex.messaging.log.Log;
import flex.messaging.log.LogEvent;
import flex.messaging.security.LoginManager;
import flex.messaging.services.MessageService;
import flex.messaging.util.RedeployManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DataServicesExample {
    public static void main(String[] args) {
        MessageBroker broker = new MessageBroker(false);
        broker.setLoginManager(new LoginManager());
        broker.setRedeployManager(new RedeployManager());
        ConsoleTarget console = new ConsoleTarget();
        console.setLevel(LogEvent.INFO);
        console.addFilter("DataService.*");
        Log.addTarget(console);

        MessageService service = (MessageService) broker.createService("data-service", MessageService.class.getName());
        broker.addService(service);
        Destination destination = service.createDestination("contacts");
        destination.addChannel("my-rtmp");
        service.addDestination(destination);

        ConfigMap properties = new ConfigMap();
        properties.addProperty("component", "samples.contacts.ContactAssembler");
        ConfigMap server = new ConfigMap();
        ConfigMap fillMethod = new ConfigMap();
        fillMethod.addProperty("use-fill-contains", "true");
        fillMethod.addProperty("ordered", "false");
        server.addProperty("fill-method", fillMethod);
        properties.addProperty("server", server);
        CFDataServicesAdapter adapter = new CFDataServicesAdapter();
        adapter.setId("dataservice-adapter");
        adapter.setDestination(destination);
        adapter.initialize("dataservice-adapter", properties);
        broker.start();

        Map ann = contact(1, "Ann");
        Map bob = contact(2, "Bob");
        System.out.println("sync: " + adapter.invoke(message(DataMessage.SYNC_OPERATION,
                Arrays.asList(change("create", ann), change("create", bob)))));
        System.out.println("fill: " + adapter.invoke(message(DataMessage.FILL_OPERATION, new Object[0])));
        System.out.println("count: " + adapter.invoke(message(DataMessage.COUNT_OPERATION, new Object[0])));
        DataMessage get = message(DataMessage.GET_OPERATION, null);
        get.setIdentity(contact(2, null));
        System.out.println("get: " + adapter.invoke(get));
        Map byName = new HashMap();
        byName.put("name", "Bob");
        Object refresh = adapter.invoke(message(DataMessage.REFRESH_FILL_OPERATION,
                new Object[] { new Object[] { byName }, bob, Boolean.FALSE }));
        System.out.println("refresh-fill: " + refresh + " (APPEND_TO_FILL is " + JavaAdapter.APPEND_TO_FILL + ")");

        broker.stop();
    }

    private static Map contact(int id, String name) {
        Map contact = new HashMap();
        contact.put("id", id);
        if (name != null) {
            contact.put("name", name);
        }
        return contact;
    }

    private static Map change(String action, Map item) {
        Map change = new HashMap();
        change.put("action", action);
        change.put("item", item);
        return change;
    }

    private static DataMessage message(int operation, Object body) {
        DataMessage message = new DataMessage();
        message.setDestination("contacts");
        message.setOperation(operation);
        message.setBody(body);
        return message;
    }
}
