/*
 * An event that carries only its source object, for SocketDataEventListener callbacks.
 */
package shared.comms;

import java.util.EventObject;

public class SocketDataEvent extends EventObject
{
    public SocketDataEvent(Object source)
    {
        super(source);
    }
}
