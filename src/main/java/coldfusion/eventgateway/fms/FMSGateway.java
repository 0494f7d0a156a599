/*
 * Bridges an FMS shared object and ColdFusion listener components. startGateway reads the rtmpurl
 * and sharedobject settings from the configuration file, builds a new FMSManager, connects it and
 * registers this gateway as its shared-object listener; stopGateway unregisters and disconnects
 * it. Each change reported to onSODataChange becomes an onSync CFEvent, queued once for each
 * listener CFC. setSharedObjProperty and getSharedObjProperty go straight to the manager and work
 * only while the status is RUNNING, so they need a successful start first.
 */
package coldfusion.eventgateway.fms;

import coldfusion.eventgateway.CFEvent;
import coldfusion.eventgateway.GatewayHelper;
import coldfusion.eventgateway.GatewayServices;
import coldfusion.eventgateway.GenericGateway;
import coldfusion.eventgateway.Logger;
import coldfusion.runtime.ApplicationException;

import com.macromedia.fcs.common.SyncInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class FMSGateway extends GenericGateway implements SOEventListener
{
    /**
     * Null until the first start, then replaced on every start; stop and the property accessors
     * use it.
     */
    private FMSManager manager = null;
    private String gatewayID;
    private String gatewayType = "FMS Gateway";
    private GatewayServices gatewayService;
    private FMSGatewayHelper helper = null;
    private String rtmpURL = null;
    private String sharedObject = null;
    /**
     * The same Properties object is loaded again on each start, and load does not clear earlier
     * entries, so a key dropped from the file keeps its old value.
     */
    private Properties properties = new Properties();
    private String configFile = null;
    Logger log;

	public FMSGateway(String gatewayID, String configFile) throws Exception
    {
        super(gatewayID);
        this.gatewayID = gatewayID;
        this.gatewayService = GatewayServices.getGatewayServices();
        this.configFile=configFile;
        this.helper = new FMSGatewayHelper(this);
    }
    
    public GatewayHelper getHelper()
    {
      return this.helper;
    }  

    public void startGateway() throws Exception
    {
        this.log = this.gatewayService.getLogger();
        //Load the properties.
        try (FileInputStream propsFile = new FileInputStream(this.configFile))
        {
          properties.load(propsFile);
          loadProperties();
        }
        catch(IOException e)
        {
          // Read failures, including a missing file, are wrapped together with the gateway type
          // name.
          throw new FMSGatewayInitializationException(gatewayType, e);
        }
          
        
        //Check if the necessary parameters are valid.
        if((rtmpURL == null || sharedObject==null) ||
           (rtmpURL.trim().equals("") || sharedObject.trim().equals("")))
        {
          // Missing or blank settings stop the start before any manager exists; for example, a
          // sharedobject of only spaces fails here.
          throw new FMSGatewayInvalidConfigException(this.rtmpURL, this.sharedObject);
        }
        // Each start makes a new manager, so an edited RTMP URL or shared object takes effect.
        manager = new FMSManager(rtmpURL, sharedObject);
        try
        {  
          // The status becomes RUNNING only after both the connection and the listener
          // registration succeed.
          manager.connetToFCS();
          manager.addSOEventListener(this);
          this.status = RUNNING;
        }
        catch(Exception e)
        {
          // On failure the gateway is stopped first, then the error is rethrown with this
          // gateway's ID.
          this.stop();
          throw new FMSGatewayStartException(this.gatewayID, e);
        }
    }

    public void stopGateway() 
    {
        // The status is set first, so the property accessors refuse calls from this point even if
        // disconnecting fails.
        this.status = STOPPED;
        try
        {
          manager.removeSOEventListener(this);
          manager.closeConnectionToFCS();        
        }
        catch(Exception e)
        {
          // A failure while unregistering or disconnecting is wrapped with the gateway ID.
          throw new FMSGatewayStopException(this.gatewayID, e);
        }
    }
    
    private void loadProperties()
    {
      this.rtmpURL = properties.getProperty("rtmpurl");
      this.sharedObject = properties.getProperty("sharedobject");
    }

	public String outgoingMessage(CFEvent cfmsg)
	{
	  return "ok";
	} 
    
    
	/**
	 * Returns the inherited listeners array that sendEvent iterates.
	 */
	protected String[] getListeners()
	{
	  return listeners;
	}

    protected GatewayServices getGatewayServices()
    {
        return gatewayService;
    }
    
    /*----------------------------------------------------------------------------*/
    /* Callback impl and helper methods                                           */
    /*----------------------------------------------------------------------------*/
  public void onSODataChange(SyncInfo syncInfo)
  {  
      HashMap data = new HashMap();
      data.put("name",syncInfo.getName());
      // The old value comes from syncInfo and is translated for ColdFusion, while the current
      // value is read again from the manager by name.
      data.put("oldValue", FMS2CFTranslator.translate(syncInfo.getOldValue()));
      data.put("value", manager.getSharedObjValue(syncInfo.getName()));
      CFEvent event = new CFEvent(gatewayID);
      event.setCfcMethod("onSync");
      event.setData(data);
      event.setGatewayType("FMS");
      event.setOriginatorID("");
      sendEvent(event);
  }

  private void sendEvent(CFEvent event)
  {
    // Each listener gets its own copy of the event, with that listener's CFC path.
    String[] listeners=getListeners();
    // With no listeners, no event is queued; the template event itself is never queued.
    for(int i=0;i< listeners.length;i++)
    {
      CFEvent copy = new CFEvent(gatewayID);
      copy.setCfcMethod(event.getCfcMethod());
      copy.setData(event.getData());
      copy.setGatewayType(event.getGatewayType());
      copy.setOriginatorID(event.getOriginatorID());
      // Only the CFC path differs between copies; method, data, gateway type and originator come
      // from the template event.
      copy.setCfcPath(listeners[i]);
      getGatewayServices().addEvent(copy);
    }
  }
  
  /**
   * Allowed only while the status is RUNNING; otherwise FMSGatewayNotRunningException is
   * thrown.
   */
  public void setSharedObjProperty(String name, Object value)
  {
    // only while running
    if(getStatus()!=RUNNING)
      throw new FMSGatewayNotRunningException(this.gatewayID);

    manager.setSharedObjValue(name, value);
  }  

  public Object getSharedObjProperty(String name)
  {
    // only while running
    if(getStatus()!=RUNNING)
      throw new FMSGatewayNotRunningException(this.gatewayID);

    Object value = manager.getSharedObjValue(name);
    // A null value from the manager is returned as an empty string instead.
    if(value == null)
      value = "";
      
    return value;
  }
    /**
     * Thrown by startGateway when the configuration file cannot be read; it carries the gateway
     * type.
     */
    public class FMSGatewayInitializationException extends ApplicationException 
    {
        public String gatewaytype = null;
        public String errorMessage = null;        
    
        public FMSGatewayInitializationException(String gatewaytype, Throwable e)
        {
            super(e);
            this.gatewaytype = gatewaytype;
        }
    }

    /**
     * Holds the rtmpurl and sharedobject values that failed validation, either of which may be
     * null.
     */
    public class FMSGatewayInvalidConfigException extends ApplicationException
    {
        public String rtmpurl = null;
        public String sharedObject = null;

        public FMSGatewayInvalidConfigException(String rtmpurl,String sharedObject)
        {
            this.rtmpurl = rtmpurl;
            this.sharedObject = sharedObject;
        }
    }

    public class FMSGatewayStartException extends ApplicationException
    {
        public String gatewayid;

        public FMSGatewayStartException(String gatewayid, Throwable e)
        {
            super(e);
            this.gatewayid = gatewayid;
        }
    }
    
    public class FMSGatewayStopException extends ApplicationException
    {
        public String gatewayid;

        public FMSGatewayStopException(String gatewayid, Throwable e)
        {
            super(e);
            this.gatewayid = gatewayid;
        }
    }
    
    /**
     * Thrown by the shared-object accessors whenever the status is anything other than RUNNING.
     */
    public class FMSGatewayNotRunningException extends ApplicationException
    {
        public String gatewayid;

        public FMSGatewayNotRunningException(String gatewayid)
        {
            this.gatewayid = gatewayid;
        }
    }
}
