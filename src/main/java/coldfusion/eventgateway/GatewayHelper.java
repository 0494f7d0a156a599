package coldfusion.eventgateway;

/**
 * What a gateway gives listener code for calls beyond outgoing messages.
 */
public interface GatewayHelper {
}
