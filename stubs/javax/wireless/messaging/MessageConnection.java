package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API's MessageConnection, which no registry serves.
 * Interface only: the emulator has no "sms" connection, so Connector.open("sms://...") fails
 * and every purchase answers unpaid.
 */
public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
