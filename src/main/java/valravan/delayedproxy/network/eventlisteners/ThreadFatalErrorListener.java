/*
 * Callback contract for reporting a fatal exception tied to a DatagramBase.
 */
package valravan.delayedproxy.network.eventlisteners;

import valravan.delayedproxy.network.DatagramBase;

public interface ThreadFatalErrorListener {

    void fatalError(DatagramBase source, Exception error);

}
