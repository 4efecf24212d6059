package shared.comms;

import java.util.EventListener;

/**
 * Extending EventListener lets implementers go into an EventListenerList, whose add takes only
 * EventListener types.
 */
public interface SocketDataEventListener extends EventListener
{
    void receiveDataOccurred(SocketDataEvent e);

    void sendDataOccurred(SocketDataEvent e);

    void progressOccurred(String progDesc, int progValue);

    void writeOccured(String data);

    void connectOccured();

    void connectingOccured();

    void disconnectOccured();

    void disconnectingOccured();

    /** The listeners to notify, as an EventListenerList's class and listener pairs. */
    Object[] getSocketListeners();
}
