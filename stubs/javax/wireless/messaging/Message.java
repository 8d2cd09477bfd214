package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API's Message, which no registry serves. Interface
 * only: the emulator has no "sms" connection, so nothing implements it and purchases answer unpaid.
 */
public interface Message {
}
