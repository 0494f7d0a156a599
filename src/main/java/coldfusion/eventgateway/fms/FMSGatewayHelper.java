/*
 * Gives listener code get and set access to shared object slots by name, forwarding each call to
 * the FMSGateway it was built with.
 */
package coldfusion.eventgateway.fms;

import coldfusion.eventgateway.GatewayHelper;

/**
 * Gives listener code the gateway's shared object slots.
 */
public class FMSGatewayHelper implements GatewayHelper
{
    private FMSGateway gateway;

    public FMSGatewayHelper(FMSGateway gateway)
    {
        this.gateway = gateway;
    }

    public Object getSharedObjProperty(String name)
    {
        return gateway.getSharedObjProperty(name);
    }

    public void setSharedObjProperty(String name, Object value)
    {
        gateway.setSharedObjProperty(name, value);
    }
}
