/*
 * Manages the event gateway service. load() reads the config file into a ConfigMap, and
 * setSettings splits it into the gateway-type and instance vectors, the GLOBAL map and three keyed
 * lookup tables. All of these are static, so every instance of the service shares them. start()
 * then brings up the request dispatcher and handler before starting each AUTO instance on its own
 * GatewayStarter thread, which enforces a start timeout. The register and remove methods change
 * both the vector and the map for an entry and then call mapModified, so the change is written
 * back through store().
 */
package coldfusion.eventgateway.impl;

import coldfusion.centralconfig.client.CentralConfigClientUtil;
import coldfusion.eventgateway.EventRequestDispatcher;
import coldfusion.eventgateway.EventRequestHandler;
import coldfusion.eventgateway.Gateway;
import coldfusion.eventgateway.GatewayInfo;
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import coldfusion.log.Logger;
import coldfusion.runtime.CFPage;
import coldfusion.server.ConfigMap;
import coldfusion.server.EventGatewayService;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;
import coldfusion.util.URLDecoder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.smpp.smscsim.Simulator;

public class EventServiceImpl extends ServiceBase implements EventGatewayService
{
	/**
	 * File read by load() and written by store(); the constructor also passes it to setWatchFile
	 * so changes to it can be watched.
	 */
	private File	_configFile	= null;
	private static Logger		eventLog		= null;

	/**
	 * Set only from GLOBAL's ENABLEEVENTGATEWAYSERVICE in setSettings and cleared by stop(); the
	 * gateway start, stop, restart and allocate methods return early while it is false.
	 */
	private static boolean bEventService = false;

	/**
	 * The whole deserialized configuration; gateways, instances and global below are the GATEWAYS,
	 * INSTANCES and GLOBAL entries of it, reassigned on every setSettings call.
	 */
	private static ConfigMap settings;
	private static Vector gateways;
	private static Vector instances;
	private static ConfigMap global;
	
	// handlers
	private static EventRequestDispatcher	reqDispatcher	= new EventRequestDispatcher();
	private static EventRequestHandler		eventReqHandler	= new EventRequestHandler();

	/**
	 * Defaults that apply only when GLOBAL has no THREADPOOLSIZE or MAXQUEUESIZE; setSettings and
	 * the two setters cap them by edition.
	 */
	private static int threadpoolsize = 5;
	private static int devloperThreadLimit = 1;
	private static int standardThreadLimit = 1;
	private static int maxqueuesize = 25000;
	private static int devloperQueueLimit = 10;
	/**
	 * Read from GLOBAL's JIGID in setSettings; bJigid becomes true only when the IM license call
	 * accepts the decrypted value.
	 */
	private static String jigid = null;	
	private static boolean bJigid = false;

	private static final long cert_checksum = 1445857997;
	private static final String trustedSubject = "Zion Software, LLC";
	/**
	 * Set by setSettings from the LicenseService and read by setThreadpoolsize and
	 * setMaxqueuesize; nothing in this class sets them back to false.
	 */
	private static boolean bDeveloperEdition = false;
	private static boolean bStandardEdition = false;

	/**
	 * gatewayType_map is keyed by TYPE and instance_map by GATEWAYID, each holding the same
	 * ConfigMaps as the vectors; gwinfo_map holds a GatewayInfo only for gateways that
	 * startEventGateway has allocated.
	 */
	private static FastHashtable gatewayType_map	= new FastHashtable();
	private static FastHashtable instance_map = new FastHashtable();	
	private static FastHashtable gwinfo_map = new FastHashtable();		

	/**
	 * Token in configured paths that is replaced by rootdir; any text before the token is dropped.
	 * With rootdir "/opt/cf", "{cf.rootdir}/gw/a.cfc" becomes "/opt/cf" + substring(0 + 12) =
	 * "/opt/cf/gw/a.cfc".
	 */
	private final String rootDirPattern = "{cf.rootdir}";
	private final int rootDirLen = rootDirPattern.length();
	private String rootdir = null;
	
	/**
	 * Values set by this class: 2 while start runs, 4 after a successful enabled start, 8 while
	 * stop runs, and 16 when stopped, disabled or failed.
	 */
	private int status = 1;
	/**
	 * Created on the first startSMSTestServer call and reused by later calls.
	 */
	private Simulator smsTestServer = null;
	
	private static final String USERSFILE = "sms-test-users.txt";
	
	private static final String decryptKey = "DECRYPT_KEY_PLACEHOLDER";
	/**
	 * Makes initializeJBuddyIMGateway run its activation at most once per service object, whether
	 * or not it succeeded.
	 */
	private boolean jbuddyIMGatewayInitialized;

    public EventServiceImpl(File configFile, String rootDir) {
        _configFile = configFile;
		rootdir = rootDir;
		// Status stays 16 until start() runs; nothing is read from the file before load().
		status = 16;
		eventLog = CFLogs.EVENT_LOG;
		setWatchFile(_configFile);
    }

	/**
	 * load() must have run first, because bEventService and the lookup maps come from setSettings.
	 * Any Throwable is logged, sets status 16 and is rethrown wrapped in a ServiceException.
	 */
	public void start() throws ServiceException {
		status = 2;
		
		try {
			super.start();

			if (bEventService) {
				// The dispatcher and handler are initialised first, so they are ready before any
				// gateway's start thread begins.
				startEventBackendHandlers();
				startEventGateways();
				setEnableWatch(true);
				registerWithWatchService();
				status = 4;
			} 
			else {
				// The disabled message is skipped during a command-line compile.
				if (!ServiceFactory.getRuntimeService().isCommandLineCompile()) {
					eventLog.info(RB.getString(this, "EventService.Disabled"));
				}
				status = 16;
			}
		}
		catch(Throwable ex) {
			if (eventLog != null) {
		  		eventLog.debug(ex);
		  	}
		  	status = 16;		  	
		  	throw new ServiceException(ex);
		}
	}
	
	/**
	 * Each allocated gateway is stopped through stopEventGateway, which returns early unless
	 * bEventService is true. For that reason the flag is cleared only after the loop.
	 */
	public void stop() throws ServiceException {
		status = 8;
		
		if (bEventService) {
			//Stop all gateways;
			Enumeration e = gwinfo_map.keys();
			eventLog.info(RB.getString(this, "EventService.StoppingGateways"));		   

			while (e.hasMoreElements()) {
		   	  // Entries stay in gwinfo_map after a stop, so their event counters and status remain
		   	  // readable.
		   	  GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(e.nextElement());	   	  
		   	  stopEventGateway(gwInfo.getGw().getGatewayID());
			}

			unregisterWithWatchService();
			bEventService = false;
			reqDispatcher.stop();
		}	
		
		status = 16;			    
	}
	 
    public void load() throws ServiceException {
    	try {
			// The deserialized map must be initialised with the "configuration" section before
			// setSettings reads GATEWAYS, GLOBAL and INSTANCES from it.
			settings = (ConfigMap)deserialize(_configFile);
			settings.init(this,"configuration");

            // setSettings returns true only when it capped the thread or queue size in GLOBAL; the
            // capped values are then scheduled to be written back.
            if (setSettings(settings)) {
                CentralConfigClientUtil.delayStore(this);
            }
			
			settings.setConfigMapListener(this);
			// global is assigned inside setSettings, so its listener can only be attached after
			// that call.
			global.setConfigMapListener(this);
		}
		catch(Throwable ex) {
			throw new ServiceException(ex);
		}
	}
	
	public void store() throws ServiceException {
		// setSettings runs again first so the static maps, sizes and enable flag match the edited
		// settings before they are serialized.
		setSettings(settings);
		serialize(settings, _configFile);
		settings.setUnchanged();
	}

	public void store(boolean broadcast) throws ServiceException {
		store(null, null, null, broadcast);
	}
	
	public void store(Object key, Object value, Object oldValue) throws ServiceException {
		store(key, value, oldValue, true);
	}

    public void store(Object key, Object value, Object oldValue, boolean broadcast) throws ServiceException {
        setSettings(settings);
        // Same as store(), but the changed key and its new and old values go to serialize together
        // with the broadcast flag.
        serialize(settings, _configFile, broadcast, key, value, oldValue);
        settings.setUnchanged();
    }

	/* Eventgateway API  */
	public EventRequestHandler getEventRequestHandler() { return eventReqHandler; }
	public EventRequestDispatcher getEventRequestDispatcher() {	return reqDispatcher; }
	/**
	 * Each call wraps the shared event log in a new gateway Logger.
	 */
	public coldfusion.eventgateway.Logger getLogger() {	return new coldfusion.eventgateway.Logger(eventLog); }
	public coldfusion.eventgateway.Logger getLogger(String logfile) { 
		LogService logService = (LogService) ServiceFactory.getLoggingService();
		// Wraps the user log of the given name from the logging service.
		return new coldfusion.eventgateway.Logger(logService.getUserLog(logfile));
	}
			
	/* internal interface */
	public int getStatus() { return status; } 
	public Map getSettings() { return settings; }
	/**
	 * Returns the shared vector itself; changing it changes the service's registered instances.
	 */
	public Vector getGateways() { return instances; }
	public Map getGatewayInfo(String gwID) { return (Map) instance_map.get(gwID); }
	public Vector getGatewayTypes() { return gateways;	 }
	public Map getGatewayTypeInfo(String type) { return (Map) gatewayType_map.get(type);	 }
	public Map getGlobals() { return global; }

	public synchronized void setEnable(boolean bEnable) throws ServiceException {
		// The flag is written after a stop, since storing it clears bEventService, which stop() needs.
		if (!bEnable) {
			stop();
		}
		global.put("ENABLEEVENTGATEWAYSERVICE", bEnable ? Boolean.TRUE : Boolean.FALSE);
		if (bEnable) {
			start();
		}
					
	}

	/**
	 * Caps the size for the licensed edition. For example, a developer edition asked for 8 stores
	 * 1. The result is kept in the static field and in GLOBAL; the dispatcher reads it only when
	 * the service next starts.
	 */
	public synchronized void setThreadpoolsize(int size) {
		if (bDeveloperEdition && (size > devloperThreadLimit)) {
			size = devloperThreadLimit;
		}
		
		if (bStandardEdition && (size > standardThreadLimit)) {
			size = standardThreadLimit;
		}

		threadpoolsize = size;
		global.put("THREADPOOLSIZE", new Integer(threadpoolsize));		
	}
	
	/**
	 * Only the developer edition is capped: a request for 25000 becomes 10.
	 */
	public synchronized void setMaxqueuesize(int size) {
		if (bDeveloperEdition && (size > devloperQueueLimit)) {
			size = devloperQueueLimit;
		}
		maxqueuesize = size;
		global.put("MAXQUEUESIZE", new Integer(maxqueuesize));

	}
	
	/**
	 * Does nothing while the service is disabled, and an unknown ID throws. The start timeout and
	 * kill flag come from the instance's type entry, and a DISABLED instance is skipped without
	 * error. Because the gateway starts on a separate thread, a normal return does not mean the
	 * gateway is running yet.
	 */
	public void startEventGateway(String gwID) throws ServiceRuntimeException { 
		if (!bEventService) {
			return;
		}
		
		ConfigMap instance = (ConfigMap) instance_map.get(gwID);
	   	if (instance == null) throw new ServiceRuntimeException(RB.getString(this, "EventService.UnknownGateway", gwID));
	   	
	   	String mode = (String) instance.get("MODE");	   	
	   	String type = (String) instance.get("TYPE");   	
	   	ConfigMap gateway = (ConfigMap) gatewayType_map.get(type);
	   	int starttimeout = ((Number) gateway.get("STARTTIMEOUT")).intValue();
	   	boolean bKillOnTimeOut = ((Boolean) gateway.get("KILLONTIMEOUT")).booleanValue();	   

	   	if (!mode.equalsIgnoreCase("DISABLED")) {
		   	try {
		   	   Gateway gw = allocateEventGateway(gwID);
		   	   	if (gw != null) {
		   	   	  // The GatewayInfo is stored before the start thread runs, so status, counters
		   	   	  // and getGateway work during startup.
		   	   	  GatewayInfo gwInfo = new GatewayInfo(gw, type);
		   	   	  gwinfo_map.put(gwID, gwInfo);
		   	   	  // Listeners are set on the gateway and in the request handler before start, so
		   	   	  // events raised during startup can be routed.
		   	   	  configureListeners(gwID, gw);
		   	   	  GatewayStarter gs = new GatewayStarter(gw, starttimeout, bKillOnTimeOut);
		   	      gs.start();
		   	   	}
		   	}
		   	catch(Exception ex){
		   		eventLog.error(ex);		   		
		   		// A ServiceRuntimeException is rethrown as is, and any other exception is wrapped,
		   		// after both are logged.
		   		if (ex instanceof ServiceRuntimeException) throw (ServiceRuntimeException) ex;
		   		throw new ServiceRuntimeException(ex);		   		
		   	}
	   	} 
	}

	/**
	 * A gateway that was never allocated is ignored. Exceptions from the gateway's stop() are
	 * logged, not thrown, and the entry stays in gwinfo_map.
	 */
	public void stopEventGateway(String gwID) { 
		if (!bEventService) {
			return;
		}
		
		GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
	   	if (gwInfo == null) return;
	   	Gateway gw = gwInfo.getGw();
		eventLog.info(RB.getString(this, "EventService.StoppingGW", gw.getGatewayID(), gw.getClass().getName()));
	   	try {
		    gw.stop();
	    }
	    catch(Exception e) { 
	    	eventLog.error(e);
	    }		
	}
	
	/**
	 * Works like stopEventGateway but calls restart(); failures are logged and not thrown.
	 */
	public void restartEventGateway(String gwID) {
		if (!bEventService) {
			return;
		}
		
		GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
	   	if (gwInfo == null) return;
	   	Gateway gw = gwInfo.getGw();
	   	eventLog.info(RB.getString(this, "EventService.RestartingGW", gw.getGatewayID(), gw.getClass().getName()));
	   	try {
		    gw.restart();	    	
	    }
	    catch(Exception e) { 
	    	eventLog.error(e);
	    }		
	}
	
	/**
	 * The same value, Gateway.STOPPED, is returned both when the service is off and when no
	 * gateway has been allocated for the ID.
	 */
	public int getEventGatewayStatus(String gwID) { 
		if (!bEventService) {
			return Gateway.STOPPED;
		}
		
		Gateway gw = getGateway(gwID);
	   	if (gw != null) { 
	   		return gw.getStatus();		
	   	}
	   	
	   	return Gateway.STOPPED;
	}

	/**
	 * Returns null for an ID that was never started or has been removed, even when it is
	 * registered.
	 */
	public Gateway getGateway(String gwID) {
	  GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
	  if (gwInfo == null) return null;
	  return gwInfo.getGw();
	}
	
	/**
	 * The counter methods are synchronized on the service so concurrent increments are not lost.
	 * Unknown IDs are ignored, and reads for them return 0.
	 */
	public synchronized void incrementEventsIn(String gwID) { 
	  GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
	  if (gwInfo == null) return;
	  gwInfo.incount++;	  
	}
	
	public synchronized long getEventsIn(String gwID) { 
		GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
		if (gwInfo == null) return 0L;
		return gwInfo.incount; 	
	}
	
	public synchronized void resetEventsIn(String gwID) { 
		GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
		if (gwInfo == null) return;
		gwInfo.incount = 0L;
	}

	public synchronized void incrementEventsOut(String gwID) { 
		GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
	  	if (gwInfo == null) return;
	  	gwInfo.outcount++; 	
	}
	
	public synchronized long getEventsOut(String gwID) {
		GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
		if (gwInfo == null) return 0L;
		return gwInfo.outcount; 	
	}
	
	public synchronized void resetEventsOut(String gwID) { 
		GatewayInfo gwInfo = (GatewayInfo) gwinfo_map.get(gwID);
		if (gwInfo == null) return;
		gwInfo.outcount = 0L; 	
	}

	/**
	 * Returns the live GatewayInfo, not a snapshot, or null if the gateway was never allocated.
	 */
	public synchronized GatewayInfo getGatewayStats(String gwID) { 
		return (GatewayInfo) gwinfo_map.get(gwID);
	}

	/**
	 * The mode is upper-cased before it is checked, so "auto" is stored as "AUTO". An unknown ID
	 * is ignored silently, but the settings are still marked modified.
	 */
	public synchronized void updateGatewayMode(String gwID, String startup) {
		String mode = startup.toUpperCase();
	   
		if (!mode.equals("AUTO") && !mode.equals("MANUAL") && !mode.equals("DISABLED")) throw new ServiceRuntimeException(RB.getString(this, "EventService.BadMode", startup));
		Object entry = instance_map.get(gwID);
		if (entry != null) ((ConfigMap) entry).put("MODE", mode);
		mapModified();
	}
	
    /**
     * The class is verified before anything changes, so a bad class leaves the maps untouched. A
     * type with the same name is replaced, and the old entry is passed as the old value. Instances
     * of the replaced type are kept.
     */
    public synchronized void registerGatewayType(String typeName, String description, String javaClass, int timeout, boolean kill) throws ServiceRuntimeException {
	  verifyClass(javaClass);

	  Object entry = gatewayType_map.get(typeName);
	  if (entry != null) {
		gatewayType_map.remove(typeName);
		gateways.remove(entry);
	  }
	  
	  ConfigMap gw = new ConfigMap();
	  gw.put("TYPE", typeName);
	  gw.put("DESCRIPTION", description);
	  gw.put("CLASS", javaClass);
	  gw.put("STARTTIMEOUT", new Integer(timeout));
	  gw.put("KILLONTIMEOUT", kill ? Boolean.TRUE : Boolean.FALSE);
	  gatewayType_map.put(typeName, gw);
	  gateways.add(gw);
	  mapModified(null, typeName, gw, entry);
   }
   
   /**
    * All validation happens before any change: the mode must be AUTO, MANUAL or DISABLED, and each
    * CFC path, after token substitution, must be an existing file. The path list is stored as
    * given, token included. Whether the type exists is not checked here.
    */
   public synchronized void registerGateway(String gwID, String type, String config, String[] cfcpaths, String startup) throws ServiceRuntimeException {
   	
   	String mode = startup.toUpperCase();   	
	
   	if (!mode.equals("AUTO") && !mode.equals("MANUAL") && !mode.equals("DISABLED")) throw new ServiceRuntimeException(RB.getString(this, "EventService.BadMode", startup));
	
   	Vector cfcs = new Vector(cfcpaths.length);	
   	for (int i = 0; i < cfcpaths.length; i++) {   		
   		String path = cfcpaths[i];   		
   		cfcs.add(path);
   		// Only the substituted copy is checked against the file system; the original path, which
   		// may keep the token, has already been added to cfcs.
   		if (path.indexOf(rootDirPattern) != -1) path = rootdir + path.substring(path.indexOf(rootDirPattern) + rootDirLen);   		
   		File f = new File(path);
   		if (!f.exists() || !f.isFile()) throw new ServiceRuntimeException(RB.getString(this, "EventService.missingCFC", path));
   	} 
   	
  	Object entry = instance_map.get(gwID);
  	// Replacing an existing ID goes through removeGateway, which also stops it if running and
  	// clears its listener paths.
  	if (entry != null) removeGateway(gwID);
   
	ConfigMap gw = new ConfigMap();
	gw.put("GATEWAYID", gwID);
	gw.put("TYPE", type);
	gw.put("CONFIGURATIONPATH", config);
	gw.put("CFCPATHS", cfcs);
	gw.put("MODE", mode);
	instance_map.put(gwID, gw);
	instances.add(gw);
	 mapModified(null, gwID, gw, null);
   }

   /**
    * Every instance of the type is removed first, each one stopped if running, and then the type
    * itself; an unknown type throws.
    */
   public synchronized void removeGatewayType(String type) throws ServiceRuntimeException {
	  ConfigMap typeInfo = (ConfigMap) gatewayType_map.get(type);
	  if (typeInfo == null) throw new ServiceRuntimeException(RB.getString(this, "EventService.UnknownType", type));
	   			  
	  //Get all instances associated with this type - removing them
	  Enumeration e = instance_map.elements();
	  while (e.hasMoreElements()) {
		ConfigMap configMap = (ConfigMap) e.nextElement();
		if (type.equals(configMap.get("TYPE"))) {
		  removeGateway((String) configMap.get("GATEWAYID"));
		}
	  }

	  gatewayType_map.remove(type);
	  gateways.remove(typeInfo);
	   mapModified(null, type, null, typeInfo);
   }

   /**
    * An unknown ID throws. The entry is removed from the instance map, the instances vector, the
    * runtime map and the request handler's CFC paths, and then the removal is recorded as a change
    * with the old config.
    */
   public synchronized void removeGateway(String gwID) throws ServiceRuntimeException {
	  Map gwConfig = (Map) instance_map.get(gwID);
	  if (gwConfig == null) throw new ServiceRuntimeException(RB.getString(this, "EventService.UnknownGateway", gwID));

	  // Make sure it's stopped first
	  GatewayInfo gwinfo = (GatewayInfo) gwinfo_map.get(gwID);
	  // A stop is requested only when the gateway reports RUNNING; in any other state it is
	  // removed without calling stop().
	  if (gwinfo != null && gwinfo.getGw().getStatus() == Gateway.RUNNING) stopEventGateway(gwID);
	  
	  instance_map.remove(gwID);
	  instances.remove(gwConfig);
	  gwinfo_map.remove(gwID);
	  eventReqHandler.removeCFCPaths(gwID);
	   mapModified(null, gwID, null, gwConfig);
   }

   /**
    * Returns the paths held by the request handler, which are the substituted, canonical ones.
    */
   public String[] getGatewayCFCListeners(String gwID) { 
   	  return eventReqHandler.getCFCPaths(gwID);
   }

	/**
	 * Requires an allocated gateway, not just a registered one, otherwise it throws. Paths with
	 * the token are substituted and made canonical in the caller's array itself; other paths are
	 * kept as given. The stored CFCPATHS then hold these resolved paths, unlike registerGateway,
	 * which keeps the token.
	 */
	public synchronized void setCFCListeners(String gwID, String[] listeners) {
		Gateway gateway = getGateway(gwID);
	   	if (gateway == null) throw new ServiceRuntimeException(RB.getString(this, "EventService.UnknownGateway", gwID));
		
		//Verify listeners - subst paths and make canonical
	    for (int i = 0; i < listeners.length; i++) {   		
	    	if (listeners[i].indexOf(rootDirPattern) != -1) {
	    		String cfcPath = rootdir + listeners[i].substring(listeners[i].indexOf(rootDirPattern) + rootDirLen);
		    	try {
		    	    listeners[i] = (new File(cfcPath)).getCanonicalPath();    	    	    	    		
			    }
			    catch(java.io.IOException ex) {
			    	eventLog.error(ex);			    	
			    	throw new ServiceRuntimeException(ex);
			    }
	    	}
	    }

		//Update mapping for runtime lookup by the request handler   
	    gateway.setCFCListeners(listeners);
		eventReqHandler.setCFCPaths(gwID, listeners);

		ConfigMap gwCfg = (ConfigMap) instance_map.get(gwID);
		// A new Vector replaces the old list so the saved config matches the listeners now in use.
		gwCfg.put("CFCPATHS", new Vector(java.util.Arrays.asList(listeners)));
		mapModified();		
	 }
	 
	 /*
	   Test users are read from the users file in the lib directory
	*/
	public void startSMSTestServer(int port) { 
		// Runs with the class's own privileges. The users file is read from rootdir/lib and the
		// simulator logs to the logging service's directory. On an IOException a stop is
		// attempted, its failure is ignored, and the start failure is rethrown as a
		// ServiceRuntimeException.
		AccessController.doPrivileged(new PrivilegedAction(){
			public Object run() {

				if (smsTestServer == null) smsTestServer = new Simulator();
				String usersfile = rootdir + File.separatorChar + "lib" + File.separatorChar + USERSFILE;
				String logdir = ((LogService) ServiceFactory.getLoggingService()).getLogDirectory() + File.separatorChar;
				
					
				try {
					smsTestServer.start(port, usersfile, logdir);
				}   
				catch (IOException e) { 
					try { 
						smsTestServer.stop(); 
					} 
					catch(IOException ioe) { }
					throw new ServiceRuntimeException(RB.getString(this, "EventService.cantstartSMStest"), e);
				}
				
				return null;
			 }
		   } );
		 
		eventLog.info(RB.getString(this,"EventService.StartedSMStest"));
		}

		/**
		 * Does nothing if the simulator was never created; a failed stop is rethrown and nothing
		 * is logged.
		 */
		public void stopSMSTestServer() { 
		  if (smsTestServer != null) { 
			try { 
				smsTestServer.stop(); 
			} 
			catch (IOException e) { 
				throw new ServiceRuntimeException(RB.getString(this,"EventService.cantstopSMStest"), e);
			}
			
			eventLog.info(RB.getString(this,"EventService.StoppedSMStest"));
		  }
		}

		/**
		 * Reports false until a simulator has been created.
		 */
		public boolean isSMSTestRunning() { 
			if (smsTestServer != null) return smsTestServer.isRunning();			
			return false;			
		}
	
	 /**
	  * Resolves the stored CFCPATHS the same way setCFCListeners does and gives the result to both
	  * the gateway and the request handler. An IOException from getCanonicalPath propagates to
	  * startEventGateway.
	  */
	 private void configureListeners(String gwID, Gateway gw) throws Exception {
			ConfigMap instance = (ConfigMap) instance_map.get(gwID);
			Vector cfc = (Vector) instance.get("CFCPATHS");
			String[] cfc_paths = new String[cfc.size()];
			for (int i = 0; i < cfc.size(); i++) {
				cfc_paths[i] = (String)cfc.elementAt(i);
				if (cfc_paths[i].indexOf(rootDirPattern) != -1) {
					String cfcPath = rootdir + cfc_paths[i].substring(cfc_paths[i].indexOf(rootDirPattern) + rootDirLen);
					cfc_paths[i] = (new File(cfcPath)).getCanonicalPath();	    	    	    		
				}		   
			}
			
		    gw.setCFCListeners(cfc_paths);
			eventReqHandler.setCFCPaths(gwID, cfc_paths);
	 }
	 
	 /**
	  * Returns null while the service is disabled or if the instance is not a Gateway. The config
	  * path gets the same token substitution as CFC paths before it is passed to the constructor.
	  */
	 private Gateway allocateEventGateway(String gwID) throws ServiceRuntimeException
	 {
		if (!bEventService) {
			return null;
		}
	 	
		ConfigMap instance = (ConfigMap) instance_map.get(gwID);
		String type = (String) instance.get("TYPE");
		String configPath = (String) instance.get("CONFIGURATIONPATH");
		if (configPath.indexOf(rootDirPattern) != -1) configPath = rootdir + configPath.substring(configPath.indexOf(rootDirPattern) + rootDirLen);
		   	
		ConfigMap gateway = (ConfigMap) gatewayType_map.get(type);
		String gatewayClass = (String) gateway.get("CLASS");
   
		Class thisClass = verifyClass(gatewayClass);
	    	    
	    //First try two parameter ctor, then one param, then default ctor
		    Constructor ctor = null;
		    Object[] params = null;
	    
		    try {
			  // Constructors are tried in order: (String id, String configPath), then (String id),
			  // then no-arg. A class with only a (String) constructor is built as new X(gwID).
			  Class[] paramTypes = {String.class, String.class};		    	
		      ctor = thisClass.getConstructor(paramTypes);
		      params = new Object[] { gwID, configPath };
		    }
		    catch(NoSuchMethodException e) {
			  try {
			    Class[] paramTypes = {String.class};				    	
			    ctor = thisClass.getConstructor(paramTypes);
				params = new Object[] { gwID };		    	
			  }
			  catch(NoSuchMethodException e1) {}
	        }

		Object gw = null;
		try {
		    if (params != null)
			  gw = ctor.newInstance(params);
		    else
			  gw = thisClass.getDeclaredConstructor().newInstance();
		}
		catch(InvocationTargetException e) {
			// An exception thrown by the gateway constructor is unwrapped: a
			// ServiceRuntimeException passes through unchanged, and anything else is wrapped with
			// an empty message.
			Throwable t = e.getTargetException();
			if (t instanceof ServiceRuntimeException) throw (ServiceRuntimeException) t;	
			throw new ServiceRuntimeException("", e.getTargetException());
		}

		catch (Exception ex) { throw new ServiceRuntimeException(RB.getString(this, "EventService.CantCreate"), ex); }
	  
		if (gw instanceof Gateway) { 
  		  ((Gateway) gw).setGatewayID(gwID);
		  return (Gateway) gw;
		}
		return null;
	 }
	
	
	private void startEventBackendHandlers() {
	  eventLog.info(RB.getString(this,"EventService.StartingHandlers")); 
	  // The dispatcher gets the pool and queue sizes as capped by setSettings.
	  reqDispatcher.init(this, threadpoolsize, maxqueuesize);
	  eventReqHandler.init(this);
	}
	 
    /**
     * Only AUTO instances are started. A failure is ignored here after startEventGateway has
     * logged it, so one bad gateway does not keep the rest from starting.
     */
    private void startEventGateways() throws Exception {
	  eventLog.info(RB.getString(this,"EventService.StartingGateways"));
	   
	  Enumeration e = instance_map.keys();
	  while (e.hasMoreElements()) {
		String gwID = (String) e.nextElement();
		ConfigMap instance = (ConfigMap) instance_map.get(gwID);
	   	String mode = (String) instance.get("MODE");
	   	   			   			   	
		if (mode.equalsIgnoreCase("AUTO")) {
			try {
				startEventGateway(gwID);
			}
			catch(Exception ex) { }
		}
	  } 
	}

    /**
     * Loads the class through the thread's context class loader, in a privileged block when a
     * security manager is set, and rejects classes that do not implement Gateway. Any other load
     * failure is reported as class-not-found.
     */
    private Class verifyClass(final String javaClass) throws ServiceRuntimeException {
	
	  try {
	    final ClassLoader cl = Thread.currentThread().getContextClassLoader();
	    Class impl;
	    
	    if (System.getSecurityManager() == null)	    	
	      impl = cl.loadClass(javaClass);
	    else {	    	
	      impl = (Class) AccessController.doPrivileged(new PrivilegedExceptionAction(){
	        public Object run() throws Exception {
    			return cl.loadClass(javaClass);
		      }
	      });
	    }
	   
	    if (!Gateway.class.isAssignableFrom(impl))
	      throw new ServiceRuntimeException(RB.getString(this, "EventService.MustImplement", javaClass));
		
		return impl;
	  } 
	  catch (PrivilegedActionException e) {
	    Exception t = e.getException();		
	    if (t instanceof ClassNotFoundException) {
		  throw new ServiceRuntimeException(RB.getString(this, "EventService.ClassNotFound", javaClass));
	    }
	    throw new ServiceRuntimeException(t);
	  }
	  catch(ServiceRuntimeException e) {
		throw e;
	  }
	  catch(Throwable th) {
		throw new ServiceRuntimeException(RB.getString(this, "EventService.ClassNotFound", javaClass));		
	  }
	}

	/**
	 * The lookup maps are filled by put and never cleared, so an entry removed from the file stays
	 * in them after a reload. The thread and queue sizes are then capped by edition. For example,
	 * a developer edition with 5 threads and 25000 queue slots gets 1 and 10 and returns true so
	 * the caller saves them; a standard edition caps threads only.
	 */
	private boolean setSettings(Map settings) {
		boolean dosave = false;
		gateways = (Vector) settings.get("GATEWAYS");
		global = (ConfigMap) settings.get("GLOBAL");
		instances = (Vector) settings.get("INSTANCES");
		
		// A missing flag means the service is disabled.
		bEventService = (global.get("ENABLEEVENTGATEWAYSERVICE") != null ? ((Boolean) global.get("ENABLEEVENTGATEWAYSERVICE")).booleanValue() : false);
		threadpoolsize = (global.get("THREADPOOLSIZE") != null ? ((Number) global.get("THREADPOOLSIZE")).intValue() : threadpoolsize); 
		maxqueuesize = (global.get("MAXQUEUESIZE") != null ? ((Number) global.get("MAXQUEUESIZE")).intValue() : maxqueuesize);
		jigid = (global.get("JIGID") != null ? (String) global.get("JIGID") : null);		
		
		Enumeration e = gateways.elements();
		while (e.hasMoreElements()) {
		  ConfigMap gateway = (ConfigMap) e.nextElement();
		  gatewayType_map.put(gateway.get("TYPE"), gateway);
		}
		e = instances.elements();
		while (e.hasMoreElements()) {
		  ConfigMap instance = (ConfigMap) e.nextElement();
		  instance_map.put(instance.get("GATEWAYID"), instance);
		}

		//Check edition		
		LicenseService ls = ServiceFactory.getLicenseService();
		
		//Make sure thread bounds are set correctly
		int tl = threadpoolsize;
		int ql = maxqueuesize;		
		if (ls.isDeveloper()) {
			bDeveloperEdition = true;
			tl = devloperThreadLimit;
			ql = devloperQueueLimit;
			
		} else if (ls.isStandard()) {
			bStandardEdition = true;
			tl = standardThreadLimit;
		}
		
		
		if (threadpoolsize > tl) {
			threadpoolsize = tl;
			global.put("THREADPOOLSIZE", new Integer(threadpoolsize));
			dosave = true;
		}

		
		if (maxqueuesize > ql) {
			maxqueuesize = ql;
			global.put("MAXQUEUESIZE", new Integer(maxqueuesize));
			dosave = true;
		}
		
		return dosave;
	}

	/*
	 Activates the IM gateway license once, using the stored license id
	*/
	
	public synchronized void initializeJBuddyIMGateway() {		
		// The flag is set at the end even when activation fails, so a failed activation is not
		// retried.
		if (jbuddyIMGatewayInitialized) {
			return;
		}		
		
		String rootDir = rootdir;
		
		try {
			
			if (jigid != null) {
				String lic = null;

                // The stored ID is URL-decoded and then decrypted with the class's key; a null
                // result is logged as an invalid license.
                lic = CFPage.Decrypt(URLDecoder.decode(jigid), decryptKey);
                
				if (lic != null) {
					// A false result is logged at info level only, and bJigid stays false.
					boolean bResult = com.zion.jbuddy.IClientFactory.useLicense(50,"Example Vendor Inc.",lic);
					if (!bResult) {
						if (eventLog != null) {
							eventLog.info(RB.getString(this, "EventService.InvalidIMLicense"));
						}
					}
					else {
						bJigid = true;
					}
				}
				else {
					if (eventLog != null) {
						eventLog.error(RB.getString(this, "EventService.InvalidIMLicense"));
					}					
				}
			}
			else {
				if (eventLog != null) {
					eventLog.error(RB.getString(this, "EventService.InvalidIMLicense"));
				}
			}
		}
		
		/*
		  Swallow exception; the error is only logged
		*/
		catch (Exception e) {
			if (eventLog != null) {
				eventLog.error(RB.getString(this, "EventService.ErrorActivatingIMLicense", e.toString()));
			}			
		}
				
		jbuddyIMGatewayInitialized = true;
	}
	
	/**
	 * Runs gateway.start() on its own thread while a Timer, scheduled in the constructor, watches
	 * it. If the timer fires before start succeeds, it logs a warning and, when kill-on-timeout is
	 * set, interrupts this thread. bStart is read and written through synchronized methods because
	 * the timer thread reads it.
	 */
	private class GatewayStarter extends Thread {

	 private Gateway gateway = null;
	 private boolean bStart = false;
	 private Timer timer = null;
	 private int timeout = 30;
	 private boolean bKillOnTimeOut = false;

	 public GatewayStarter(Gateway g, int t, boolean b) {
	   gateway = g;
	   timer = new Timer();
	   timeout = t;
	   bKillOnTimeOut = b;
	   // The timeout is in seconds: 30 schedules the check after 30000 ms. A negative timeout
	   // makes Timer.schedule throw IllegalArgumentException.
	   timer.schedule( new TimeoutTask(this), timeout * 1000);
	 }
	  
	 public void run() {
	   eventLog.info(RB.getString(this,"EventService.StartingGW", gateway.getGatewayID(), gateway.getClass().getName()));
	   try {
		gateway.start();
		// Marked started only when start() returns normally; either way the timer is cancelled
		// right after, so no timeout warning follows.
		setStart(true);
	   }
	   catch(Exception e) {
		 eventLog.error(e);
	   }
	   timer.cancel();
	 }

	 private synchronized void setStart(boolean b) { bStart = b; }
	 private synchronized boolean getStart() { return bStart; }
	  
	 class TimeoutTask extends TimerTask {

	   private GatewayStarter gs = null;

	   public TimeoutTask(GatewayStarter gs) { this.gs = gs;  }
	   
	   public void run() {
		 // Acts only if start has not finished; a start that is still in progress is interrupted,
		 // never forced to stop.
		 if (!gs.getStart()) {
		   String gwString = gateway.getGatewayID() +  " (" + gateway.getClass().getName() + ")";
		   eventLog.warn(RB.getString(this,"EventService.Timeout", gwString, Integer.toString(timeout)));
			   	
		   if (bKillOnTimeOut) {
			 // Interrupt the gateway start thread
			gs.interrupt();
				  
			// Can't force (other than with stop()) -  will allow the gateway to optionally
			// clean up if interrupt causes the start thread to exit
			eventLog.warn(RB.getString(this,"EventService.Interrupted", gwString));
		   }
		  }
		  // Cancels the timer after this single check, which ends the timer's thread.
		  timer.cancel();
	   }
	 }
	}

	/**
	 * Describes the config file layout for serialization: each section lists its keys, with types
	 * and formatters in the same order. The GATEWAYS and INSTANCES vectors use the "gateway" and
	 * "instance" sections for their elements. The map is built once into the inherited rb field.
	 */
	public Map getResourceBundle() {
		if (rb == null) {
		  rb = new HashMap();

		  /* Configuration file */
		  rb.put("configuration.keys", "gateways,global,instances");
		  rb.put("configuration.types", "java.util.Vector,coldfusion.server.ConfigMap,java.util.Vector");
		  rb.put("configuration.formats", "coldfusion.server.MapFormatter,coldfusion.server.MapFormatter,coldfusion.server.MapFormatter");

		  /* Global section */
		  rb.put("global.keys", "threadpoolsize,enableeventgatewayservice,maxqueuesize,jigid");
		  // The order of keys here must match the order of the types and formats entries below.
		  rb.put("global.types", "java.lang.Integer,java.lang.Boolean,java.lang.Integer,java.lang.String");   
		  rb.put("global.formats", "coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter");   

		  /* Gateway types */
		  rb.put("gateways.keys", "");
		  rb.put("gateways.types", "java.util.Vector");
		  rb.put("gateways.formats", "coldfusion.server.MapFormatter");
		  rb.put("gateways.value", "gateway");
	   
		  rb.put("gateway.keys", "type,starttimeout,description,killontimeout,class");
		  rb.put("gateway.types", "java.lang.String,java.lang.Integer,java.lang.String,java.lang.Boolean,java.lang.String");
		  rb.put("gateway.formats", "coldfusion.server.StringFormatter,coldfusion.server.NumberFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter");

		  /* Gateway instances */
		  rb.put("instances.keys", "");
		  rb.put("instances.types", "java.util.Vector");
		  rb.put("instances.formats", "coldfusion.server.MapFormatter");
		  rb.put("instances.value", "instance");
	   
		  rb.put("instance.keys", "configurationpath,gatewayid,type,cfcpaths,mode");
		  rb.put("instance.types", "java.lang.String,java.lang.String,java.lang.String,coldfusion.server.ConfigMap,java.lang.String");
		  rb.put("instance.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.MapFormatter,coldfusion.server.StringFormatter");
		}
		return rb;
	}
}
