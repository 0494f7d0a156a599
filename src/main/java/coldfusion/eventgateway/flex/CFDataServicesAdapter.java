/*
 * Adapts a Flex Data Management destination to a ColdFusion component by forwarding count, fill,
 * fillContains, get and sync calls to a DataServicesCFProxy. That proxy is either a class created
 * reflectively in this JVM, or, when a hostname is configured, a remote object looked up over RMI.
 * initialize reads the destination config into fields and into a base settings map; each call
 * copies that map and adds the Flex session ID and credentials before calling the proxy. validate
 * supplies fill defaults and builds the RMI lookup URL that findProxy needs. In remote mode start
 * also binds this adapter in a local RMI registry so ColdFusion can push changes back through
 * performDataServiceTransaction, which is guarded by the host allow-list check.
 */
package coldfusion.eventgateway.flex;

import coldfusion.eventgateway.flex.rmi.CFToDataManagementProxyServer;
import coldfusion.flex.rmi.DataServicesCFProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;

import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.adapters.ChangeObjectList;
import flex.data.adapters.JavaAdapter;
import flex.data.messages.DataMessage;
import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceException;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CFDataServicesAdapter extends JavaAdapter {
    /**
     * CFC name from <component>; it is the first argument of every proxy call, and validate
     * rejects it when null or blank.
     */
    private String template;

    /**
     * Null until initialize sees a <server> entry; otherwise validate fills in the defaults.
     */
    private CFFillMethod fillMethod; // fill, fillContains ...

    /**
     * Trimmed <hostname> value; a non-null value switches the adapter to RMI mode.
     */
    private String cfhost = null;

    private boolean localCF = true;

    /**
     * RMI URL of the remote ColdFusion service, built in validate; with cfhost "cf1", rmiport 1099
     * and rmiId "default" it becomes "//cf1:1099/cfassembler/default".
     */
    private String location;

    /**
     * Base settings sent to ColdFusion; each call works on a shallow copy, so the per-call client
     * ID and credentials never reach this map, but the nested access, case and metadata maps are
     * shared.
     */
    private HashMap configMap;

    /**
     * Used both for the remote lookup URL and for the name under which this adapter binds itself
     * on localhost.
     */
    private int rmiport = DataServicesRMIRegistry.getDefaultPort();

    private String rmiId = "default"; // last part of the RMI lookup path of the remote ColdFusion server

    /**
     * Null means verifyHost accepts only the local host's own address.
     */
    private String[] allowedIPs = null;

    /**
     * Sent to ColdFusion under the "scope" key; validate rejects "session".
     */
    private String scope = "request";
    
    private String LOG_CATEGORY = "DataService.coldfusion";
    private Logger log = Log.getLogger(LOG_CATEGORY);

    /**
     * Created by setupLocalProxy in start; findProxy fails in local mode while it is still null.
     */
    DataServicesCFProxy localCFProxy;

    // properties
    private static final String SCOPE = "scope";

    public static final String ACCESS = "access";

    public static final String PROPERTY_CASE = "property-case";

    public static final String USE_MAPPINGS = "use-mappings";

    public static final String METHOD_ACCESS_LEVEL = "method-access-level";

    public static final String REMOTE_USERNAME = "remote-username";

    public static final String REMOTE_PASSWORD = "remote-password";

    public static final String METADATA = "metadata";

    public static final String QUERY_ROW_TYPE = "query-row-type";

    private static final String COMPONENT = "component";

    private static final String HOST_ATTR = "hostname";

    private static final String FORCE_CFC_LOWERCASE = "force-cfc-lowercase";

    private static final String FORCE_QUERY_LOWERCASE = "force-query-lowercase";

    private static final String FORCE_STRUCT_LOWERCASE = "force-struct-lowercase";

    private static final String USE_FILL_CONTAINS = "use-fill-contains";

    private static final String RMI_ID = "identity";

    private static final String ALLOWEDIPS = "allowedIPs";

    private static final String USE_GETSET = "use-accessors";

    private static final String USE_STRUCTS = "use-structs";

    /**
     * Key under which setupCredentials stores the Flex session ID.
     */
    private final String CLIENTID = "clientId";

    public CFDataServicesAdapter() {
        super(false);
    }

    @Override
    public void initialize(String id, ConfigMap properties) {
        super.initialize(id, properties);

        // With no earlier initialize, this early return leaves template null, so validate later
        // rejects the destination.
        if ((properties == null) || (properties.size() == 0)) {
            return;
        }
        log.info("[CFDataServicesAdapter] Configuring CFC adapter for destination " + getDestination().getId());

        // Most of the settings are stored in the hash that we will pass to
        // CF with the get, fill, sync, etc calls
        template = properties.getPropertyAsString(COMPONENT, template);
        // Each lookup defaults to the current field value, so a repeated initialize keeps earlier
        // settings that are now absent.
        scope = properties.getPropertyAsString(SCOPE, scope);
        cfhost = properties.getPropertyAsString(HOST_ATTR, cfhost);

        // if <hostname> is specified, we must find the server over RMI
        if (cfhost != null) {
            // A configured hostname alone decides the mode; validate repeats the check.
            localCF = false;
            cfhost = cfhost.trim();
        }

        rmiId = properties.getPropertyAsString(RMI_ID, rmiId);

        // grab the fill method info
        ConfigMap server = properties.getPropertyAsMap("server", null);
        // Without a <server> entry fillMethod stays as it was, and validate builds the defaults if
        // it is still null.
        if (server != null) { // there is a <server> entry
            ConfigMap fillProperties = server.getPropertyAsMap("fill-method", null);
            fillMethod = generateFillMethod(fillProperties); // null produces the defaults
        }

        // The map is reused across repeated initialize calls, so keys from an earlier call stay
        // unless they are overwritten.
        if (configMap == null) {
            configMap = new HashMap();
        }
        configMap.put(SCOPE, scope);

        // set default access params if provided
        ConfigMap accessProperties = properties.getPropertyAsMap(ACCESS, null);
        if (accessProperties != null) {
            Map accessMap = (Map) configMap.get(ACCESS);
            if (accessMap == null) {
                accessMap = new HashMap();
                configMap.put(ACCESS, accessMap);
            }
            // Absent sub-properties are still stored, as null values.
            accessMap.put(USE_MAPPINGS, accessProperties.getProperty(USE_MAPPINGS));
            accessMap.put(METHOD_ACCESS_LEVEL, accessProperties.getProperty(METHOD_ACCESS_LEVEL));
        }

        ConfigMap caseProperties = properties.getPropertyAsMap(PROPERTY_CASE, null);
        if (caseProperties != null) {
            Map caseMap = (Map) configMap.get(PROPERTY_CASE);
            if (caseMap == null) {
                caseMap = new HashMap();
                configMap.put(PROPERTY_CASE, caseMap);
            }
            // The three lowercase flags are copied as given, including nulls when a flag is not
            // configured.
            caseMap.put(FORCE_CFC_LOWERCASE, caseProperties.getProperty(FORCE_CFC_LOWERCASE));
            caseMap.put(FORCE_QUERY_LOWERCASE, caseProperties.getProperty(FORCE_QUERY_LOWERCASE));
            caseMap.put(FORCE_STRUCT_LOWERCASE, caseProperties.getProperty(FORCE_STRUCT_LOWERCASE));
        }

        // Stored even when absent, as null values.
        configMap.put(USE_GETSET, properties.getProperty(USE_GETSET));
        configMap.put(USE_STRUCTS, properties.getProperty(USE_STRUCTS));

        String username = properties.getPropertyAsString(REMOTE_USERNAME, null);
        String password = properties.getPropertyAsString(REMOTE_PASSWORD, null);
        // Configured defaults; setupCredentials overwrites them in the per-call copy when the Flex
        // session holds remote credentials.
        if (username != null) {
            configMap.put(REMOTE_USERNAME, username);
        }
        if (password != null) {
            configMap.put(REMOTE_PASSWORD, password);
        }

        String iplist = properties.getProperty(ALLOWEDIPS);
        // An absent property keeps the previous value.
        if (iplist != null) {
            // parseAllowedIPs returns null for a list with no tokens, which turns the allow-list
            // off again.
            allowedIPs = parseAllowedIPs(iplist);
        }

        ConfigMap metadata = properties.getPropertyAsMap(METADATA, null);
        if (metadata != null) {
            Map metaMap = (Map) configMap.get(METADATA);
            if (metaMap == null) {
                metaMap = new HashMap();
                configMap.put(METADATA, metaMap);
            }
            // Only query-row-type is taken from the <metadata> block.
            metaMap.put(QUERY_ROW_TYPE, metadata.getProperty(QUERY_ROW_TYPE));
        }

    }

    public boolean fillNeedsAutoRefresh(Object object) {
        // Returns the configured flag whatever the object is; fillMethod must already have been
        // set by initialize or validate.
        return fillMethod.autoRefresh;
    }

    @Override
    public void start() {
        // A second start is a no-op, so the registry and the RMI binding are set up at most once
        // per start.
        if (isStarted()) {
            return;
        }
        super.start();

        if (localCF) {
            // Local mode only loads the proxy class; remote mode also starts the RMI registry and
            // binds this adapter so the remote ColdFusion can reach it.
            setupLocalProxy();
        } else {
            DataServicesRMIRegistry.startRegistry();
            registerAdapter();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (!localCF) {
            // In local mode the proxy object is kept across stop and start.
            unregisterAdapter();
        }
    }

    /*
     * There is no assembler here, since all calls go through the ColdFusion proxy.
     */
    protected Object getAssemblerObject() throws AdapterException {
        return null;
    }

    protected void initMethods() {
        // No-op.
    }

    protected void validateInstanceSettings() {
        // No-op.
    }

    protected void initializeFactoryInstance() {
        // No-op.
    }

    protected Integer invokeCountOperation(DataMessage dataMessage, Object template) {
        // Checks count authorization, copies the settings, adds credentials, drops empty maps from
        // the client parameters, then calls count; a null result becomes 0. Any Throwable,
        // including a failed proxy call, is rethrown as an AdapterException whose root cause is
        // the underlying error.
        log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId() + " invoking COUNT method...");

        constraintManager.assertCountAuthorization(dataMessage);

        HashMap conf = new HashMap(configMap);
        Integer result;
        DataServicesCFProxy proxy = findProxy();
        try {
            setupCredentials(conf);
            List params = getParamsFromClientArray(dataMessage.getBody());
            params = checkForMapSize(params);
            result = proxy.count(this.template, params.toArray(), conf);
        } catch (Throwable e) {
            if (e instanceof ServerException) { // unpack the "real" exception
                // RMI wraps exceptions thrown on the server in a ServerException; detail holds the
                // ColdFusion error, so the message names the real cause.
                e = ((ServerException) e).detail;
            }
            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking count for destination " + getDestination().getId() + ": " + e.getMessage());
            aex.setRootCause(e);
            throw aex;
        }

        if (result == null) {
            result = new Integer(0);
        }
        return result;
    }

    /**
     * Walks backwards so that removing an element does not shift indexes not yet visited; for
     * example [a, {}, b, {}] becomes [a, b]. The list is changed in place and also returned.
     */
    private List checkForMapSize(List params) {
        // lets go through params and look for empty maps
        for (int i = params.size() - 1; i >= 0; i--) {
            Object param = params.get(i);
            if (param instanceof Map) {
                if (((Map) param).size() == 0) {
                    params.remove(i);
                }
            }
        }
        return params;
    }

    protected Object invokeFillOperation(DataMessage dataMessage, Object template, boolean singleValue) {
        // Same pattern as count but without the empty-map filtering; returns the list produced by
        // the CFC.
        log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId() + " invoking Fill method...");
        constraintManager.assertReadAuthorization(dataMessage);

        HashMap conf = new HashMap(configMap);
        List result;
        DataServicesCFProxy proxy = findProxy();
        try {
            setupCredentials(conf);
            List params = getParamsFromClientArray(dataMessage.getBody());
            result = proxy.fill(this.template, params.toArray(), conf);
        } catch (Throwable e) {
            if (e instanceof ServerException) { // unpack the "real" exception
                e = ((ServerException) e).detail;
            }
            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking fill-method 'fill' for destination " + getDestination().getId() + ": "
                    + e.getMessage());
            aex.setRootCause(e);
            throw aex;
        }
        return result;
    }

    /**
     * Chooses how a cached fill reacts to a changed item. With use-fill-contains, ColdFusion
     * decides whether the item belongs: if it does, an ordered fill is re-run and an unordered one
     * gets the item appended; otherwise nothing happens. Without it, auto-refresh alone decides
     * between re-running and doing nothing. For example, useFillContains true, CF answers true and
     * ordered false give APPEND_TO_FILL.
     */
    protected Integer invokeRefreshFillOperation(DataMessage dataMessage, Object object) {

        // does CF want another execute call or advise a new fill?
        if (fillMethod.useFillContains) {
            log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId()
                    + " invoking FILL-CONTAINS method...");

            HashMap conf = new HashMap(configMap);

            boolean result;
            DataServicesCFProxy proxy = findProxy();
            try {
                setupCredentials(conf);
                // The body must be an Object[] holding the fill parameters, the item under test
                // and a Boolean create flag; a different shape fails inside the try and surfaces
                // as an AdapterException.
                Object[] args = (Object[]) dataMessage.getBody();
                List params = this.getParamsFromClientArray(args[0]);
                Object theTestObj = args[1];
                Boolean isCreate = (Boolean) args[2];

                result = proxy.fillContains(this.template, params.toArray(), theTestObj, isCreate, conf);
            } catch (Throwable e) {
                if (e instanceof ServerException) { // unpack the "real" exception
                    e = ((ServerException) e).detail;
                }
                AdapterException aex = new AdapterException();
                aex.setMessage("Error invoking fillContains for destination " + getDestination().getId() + ": "
                        + e.getMessage());
                aex.setRootCause(e);
                throw aex;
            }
            if (result) { // true, so we might need to do something to cached fill
                // An ordered fill depends on sort position, so appending is not enough and the
                // whole fill is re-run.
                if (fillMethod.ordered) {
                    // they have a sort order that implies we should refill
                    return EXECUTE_FILL;
                }
                // they want us to just append the item to the end of the fill
                return APPEND_TO_FILL;
            }
            // false, so we do nothing
            return DO_NOT_EXECUTE_FILL;
        } else { // they don't use fill-contains
            if (fillMethod.autoRefresh) { // but they do want to do refill
                return EXECUTE_FILL;
            }
            // they don't want to do anything
            return DO_NOT_EXECUTE_FILL;
        }

    }

    @SuppressWarnings("unchecked")
    protected Object invokeGetOperation(DataMessage dataMessage, Object template) {
        // Looks the item up by the message identity instead of by client parameters.
        log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId() + " invoking GET method...");

        constraintManager.assertReadAuthorization(dataMessage);

        HashMap conf = new HashMap(configMap);
        Object result;
        DataServicesCFProxy proxy = findProxy();
        try {
            setupCredentials(conf);
            result = proxy.get(this.template, dataMessage.getIdentity(), conf);
        } catch (Throwable t) {
            if (t instanceof ServerException) { // unpack the "real" exception
                t = ((ServerException) t).detail;
            }
            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking get-method for destination " + getDestination().getId() + ": "
                    + t.getMessage());
            aex.setRootCause(t);
            throw aex;
        }
        return result;
    }

    /**
     * Synchronized, so one sync per adapter runs at a time. The changes list must be a
     * ChangeObjectList, because the processed changes returned by ColdFusion are copied back into
     * it in place.
     */
    @SuppressWarnings("unchecked")
    protected synchronized void invokeSyncOperation(Object template, List changes) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        log.debug("[CFDataServicesAdapter] destination: " + getDestination().getId() + " invoking SYNC method, "
                + changes.size() + " change(s) to process.");

        HashMap conf = new HashMap(configMap);
        List newChanges;
        DataServicesCFProxy proxy = findProxy();
        try {
            setupCredentials(conf);
            newChanges = proxy.sync(this.template, changes, conf);
            // copy the processed changes back into the list
            ((ChangeObjectList) changes).copyFrom(newChanges);

        } catch (DataSyncException dse) {
            // DataSyncException is rethrown unchanged so the framework still sees the sync failure
            // in its own form rather than a generic AdapterException.
            throw dse; // just pass the exception through
        } catch (Throwable t) {
            if (t instanceof ServerException) { // unpack the "real" exception
                t = ((ServerException) t).detail;
            }
            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking sync-method for destination " + getDestination().getId() + ": "
                    + t.getMessage());
            aex.setRootCause(t);
            throw aex;
        }
    }

    @Override
    protected void validate() {
        // Checks the component and scope, fills in default fill settings and builds the RMI URL
        // before calling the superclass validation; this order makes the adapter's own errors come
        // first.
        if (isValid()) { /* already validated */
            return;
        }

        if ((template == null) || (template.trim().length() == 0)) {
            AdapterException ae = new AdapterException();
            ae.setMessage("Destination ["
                    + getDestination().getId()
                    + "]: Missing <component> element in ColdFusion Data Management destination configuration");
            throw ae;
        }

        // session-scoped components are not supported
        if ("session".equals(scope)) {
            AdapterException ae = new AdapterException();
            ae.setMessage("Destination ["
                    + getDestination().getId()
                    + "]: The ColdFusion Data Management adapter does not currently support components with session scope.");
            throw ae;
        }

        if (fillMethod == null) {
            // Defaults: useFillContains false, autoRefresh true, ordered false.
            fillMethod = generateFillMethod(null);
        }

        // for running CF remotely over RMI, we need knowledge of the hostname
        if (cfhost != null) {
            localCF = false;
            location = "//" + cfhost + ":" + rmiport + "/" + "cfassembler/" + rmiId;
        }

        super.validate();
    }

    /**
     * Does nothing outside a Flex session. Otherwise it adds the session ID and, when the session
     * holds remote credentials for this service and destination, replaces any configured remote
     * username and password in the per-call map.
     */
    private void setupCredentials(Map map) {
        // Place clientId in Flex session context into the Struct we pass to CF
        FlexSession session = FlexContext.getFlexSession();

        if (session != null) {
            String clientid = session.getId();
            map.put(CLIENTID, clientid);

            // Place remote credentials into the Struct we pass to CF
            Service service = (Service) getDestination().getParent();
            FlexRemoteCredentials creds = session.getRemoteCredentials(service.getId(), getDestination().getId());
            if (creds != null) {
                String username = creds.getUsername();
                Object credentials = creds.getCredentials();
                map.put(REMOTE_USERNAME, username);
                map.put(REMOTE_PASSWORD, credentials);
            }
        }
    }

    /*
     * Using RMI, register an object into the RMI server running on localhost that listens at this adapter's destination id
     */
    private void registerAdapter() throws MessageException {
        // Binds a callback server for this adapter, named for example
        // "//localhost:1099/cfdataserviceadapter/myDest". rebind replaces an existing binding of
        // the same name, and any failure is logged and rethrown so that start fails.
        try {
            CFToDataManagementProxyServer proxy = new CFToDataManagementProxyServer(this);
            String name = "//localhost:" + rmiport + "/" + "cfdataserviceadapter/"
                    + getDestination().getId();

            Naming.rebind(name, proxy);
            log.debug("[CFDataServicesAdapter] Registered ColdFusion DataService adapter at " + name);
        } catch (Exception e) {
            String msg = "Problem registering RMI proxy for destination '" + getDestination().getId() + "': "
                    + e.toString();
            log.error(msg, e);
            throw new MessageException(msg, e);
        }
    }

    private void unregisterAdapter() throws MessageException {
        try {
            String name = "//localhost:" + rmiport + "/" + "cfdataserviceadapter/"
                    + getDestination().getId();
            // Failures are only logged at debug level and swallowed, so stop always completes.
            Naming.unbind(name);
            log.debug("[CFDataServicesAdapter] Unregistered ColdFusion DataService adapter at " + name);
        } catch (Exception e) {
            String msg = "Problem unregistering RMI proxy for destination '" + getDestination().getId() + "': "
                    + e.toString();
            log.debug(msg, e);
        }
    }

    /*
     * Find the coldfusion.flex.DataServicesLocalProxy class and instantiate a proxy object. This is accomplished with
     * a reflective instantiation of a class we expect to find in the classloader being used by the flex core.
     */
    private void setupLocalProxy() throws ServiceException {
        // A ClassNotFoundException means ColdFusion is not loaded in this JVM, so the message
        // suggests configuring <hostname>; other failures keep the cause as root cause.
        try {
            Class pClass = Class.forName("coldfusion.flex.DataServicesLocalProxy");
            localCFProxy = (DataServicesCFProxy) pClass.getDeclaredConstructor().newInstance();
        } catch (java.lang.ClassNotFoundException e) {
            ServiceException se = new ServiceException();
            se.setDetails("[CFDataServicesAdapter] Unable to find ColdFusion in this server, perhaps you need to set <hostname> in the '"
                    + getDestination().getId() + "' destination config?");
            throw se;
        } catch (Exception e) {
            ServiceException se = new ServiceException();
            se.setDetails("[CFDataServicesAdapter] Unable to create ColdFusion proxy class: " + e);
            se.setRootCause(e);
            throw se;
        }
    }

    /**
     * Data Service Transaction support has 2 forms... 1. a single transaction is specified as simple
     * 'action' (a string) 'newversion' 'previousversion' ... parameters 2. a batch of transactions is specified with
     * action="batch" and changes="array". the 'changes' param is an array of structs, each representing a transaction
     * with an 'action' member. All actions run in one DataServiceTransaction on the calling thread.
     */
    public void performDataServiceTransaction(Map msg) throws Exception {

        // A missing or empty action throws before any transaction begins.
        String action = (String) msg.get("action");
        if ((action == null) || (action.length() == 0)) {
            throw new Exception("Missing parameter: action");
        }

        DataServiceTransaction dst = DataServiceTransaction.begin(false);

        try {
            if (!"batch".equalsIgnoreCase(action)) {
                // non-batch approach
                doAction(msg, dst);
            } else { // batch approach, each change processed in the same manner as a single message
                Object list = msg.get("changes");
                // The changes must be a Java array; a List is rejected. The first element that is
                // not a Map aborts the batch, and the catch below rolls back the changes already
                // applied.
                if ((list == null) || !list.getClass().isArray()) {
                    throw new Exception("For batch action, you must provide 'changes' as an array of structures");
                }
                Object[] listArray = (Object[]) list;
                for (int i = 0; i < listArray.length; i++) {
                    Object ae = listArray[i];
                    if (!(ae instanceof Map)) {
                        throw new Exception("Element " + i + " of 'changes' array is not a struct");
                    }
                    Map change = (Map) ae;
                    doAction(change, dst);
                }
            }

            // Every change commits together; any exception rolls back the whole transaction and
            // the original exception is rethrown, even when the rollback itself fails.
            dst.commit();
        } catch (Exception e) {
            try {
                dst.rollback();
            } catch (Exception rollbackex) {
                // if a rollback issue happens, log it, but throw the original exception
                log.warn("Error rolling back Data Service Transaction: " + rollbackex.toString(), rollbackex);
            }
            throw e;
        }
    }

    /**
     * Dispatches on the action name without regard to case. An action matching none of the names,
     * including null, is ignored without error.
     */
    private void doAction(Map change, DataServiceTransaction dst) throws Exception {
        String dest = getDestination().getId();

        String action = (String) change.get("action");

        // dispatch on the action name
        if ("update".equalsIgnoreCase(action)) {
            Object newVersion = change.get("newversion");
            if (newVersion == null) {
                throw new Exception("update action requires 'newversion' parameter.");
            }
            // previousversion is optional and may be null.
            Object previous = change.get("previousversion");

            String[] changes = null;
            Object o = change.get("changes");
            if (o != null) { // if provided, it had better be an array of strings
                if (!o.getClass().isArray()) {
                    throw new Exception("'changes' must be an array of property names");
                }
                Object[] oa = (Object[]) o;
                changes = new String[oa.length];
                for (int i = 0; i < oa.length; i++) {
                    // Each entry is turned into a property name with toString.
                    changes[i] = oa[i].toString();
                }
            }

            dst.updateItem(dest, newVersion, previous, changes);
        } else if ("create".equalsIgnoreCase(action)) {
            Object item = change.get("item");
            if (item == null) {
                throw new Exception("create action requires 'item' parameter.");
            }
            dst.createItem(dest, item);
        } else if ("delete".equalsIgnoreCase(action)) {
            Object item = change.get("item");
            if (item == null) {
                throw new Exception("delete action requires 'item' parameter.");
            }
            dst.deleteItem(dest, item);
        } else if ("deleteid".equalsIgnoreCase(action)) {
            // identity must be a Map; any other type throws ClassCastException, which the caller's
            // rollback handles.
            Map identity = (Map) change.get("identity");
            if (identity == null) {
                throw new Exception("deleteId action requires 'identity' parameter.");
            }
            dst.deleteItemWithId(dest, identity);
        } else if ("refreshfill".equalsIgnoreCase(action)) {
            List param = null;
            Object o = change.get("fillparameters");
            if (o != null) { // fillparameters are not required for refreshFill
                if (o.getClass().isArray()) {
                    // An array is wrapped as a fixed-size list view; when the key is absent, null
                    // is passed to refreshFill.
                    param = Arrays.asList((Object[]) o);
                } else if (o instanceof List) {
                    param = (List) o;
                } else {
                    throw new Exception("refreshfill parameter " + o.getClass() + " is not List or Array");
                }
            }
            dst.refreshFill(dest, param);
        }
    }

    /**
     * Find a proxy with which to make a ColdFusion call. If locally running, return the instantiated
     * DataServicesLocalProxy. If running over RMI, look for the DataServicesCFProxy
     */
    private synchronized DataServicesCFProxy findProxy() throws MessageException {

        // In remote mode a fresh RMI lookup is made on every call, using the location built in
        // validate. NotBoundException means the service is not registered on that host,
        // RemoteException means the registry cannot be reached, and both become MessageExceptions.
        if (localCF) {
            if (localCFProxy == null) {
                throw new MessageException(
                        "Unable to find ColdFusion in this server, perhaps you need to set <hostname> in the '"
                                + getDestination().getId() + "' destination config?");
            }
            return localCFProxy;
        } else { // running remotely via <hostname> element so go find it.
            try {
                return (DataServicesCFProxy) Naming.lookup(location);
            } catch (NotBoundException nbe) {
                String msg = "Unable to find the ColdFusion Data Management Service in RMI registry on '" + cfhost
                        + ":" + rmiport
                        + "'. Flex Data Management support may not be enabled.";
                throw new MessageException(msg);

            } catch (RemoteException remex) {
                throw new MessageException("Unable to contact the RMI registry on  '" + cfhost + ":" + rmiport
                        + "' to look for the ColdFusion Data Management Service: "
                        + remex.toString());
            } catch (Exception e) {
                String msg = "Unable to find ColdFusion Data Management Service in RMI registry on '" + cfhost + ":"
                        + rmiport + "': " + e.toString();
                throw new MessageException(msg, e);
            }
        }
    }

    public boolean verifyHost(String host) {
        // Checks the host against this adapter's configured allow-list.
        return verifyHost(host, allowedIPs);
    }

    /**
     * A list with no tokens, such as "" or ",,", gives null.
     */
    static String[] parseAllowedIPs(String iplist) {
        StringTokenizer tok = new StringTokenizer(iplist, ",");
        String[] ipArray = new String[tok.countTokens()];
        for (int i = 0; tok.hasMoreTokens(); i++) {
            ipArray[i] = tok.nextToken().trim();
        }
        return (ipArray.length > 0) ? ipArray : null;
    }

    static boolean verifyHost(String host, String[] allowedIPs) {
        try {
            InetAddress addr = InetAddress.getByName(host);
            String remote = addr.getHostAddress();
            if ((allowedIPs != null) && (allowedIPs.length > 0)) {
                for (int i = 0; i < allowedIPs.length; i++) {
                    if (allowedIPs[i].equals(remote)) {
                        return true;
                    }
                }

                return false;
            } else {
                InetAddress localhost = InetAddress.getLocalHost();

                if (!localhost.getHostAddress().equals(remote)) {
                    return false;
                }

                return true;
            }
        } catch (UnknownHostException uhe) {
            return false;
        }
    }

    /**
     * Builds the fill method settings from the <fill-method> properties and checks them.
     */
    private CFFillMethod generateFillMethod(ConfigMap methodProperties) {
        // With null properties the field defaults apply. With properties present, "ordered"
        // defaults to true, unlike the field default, and use-fill-contains set together with
        // auto-refresh false throws an AdapterException.
        CFFillMethod fm = new CFFillMethod();
        if (methodProperties != null) {
            fm.autoRefresh = methodProperties.getPropertyAsBoolean("auto-refresh", true);
            fm.ordered = methodProperties.getPropertyAsBoolean("ordered", true);
            fm.useFillContains = methodProperties.getPropertyAsBoolean(USE_FILL_CONTAINS, false);

            // if they said they want to fillContains, they contradict if requested no refreshes
            if (fm.useFillContains && !fm.autoRefresh) {
                AdapterException exception = new AdapterException();
                exception.setMessage("auto-refresh can be false only if use-fill-contains is also false for destination "
                        + getDestination().getId());
                throw exception;
            }
        }
        return fm;
    }

    /**
     * Inner, non-static class, so each instance is tied to the adapter that created it.
     */
    public class CFFillMethod { // holds parsed info about fill methods on a destination

        public boolean useFillContains = false;

        public boolean autoRefresh = true;

        public boolean ordered = false;

    } // end fill method type
}
