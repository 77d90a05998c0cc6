/*
 * Callback contract for handling a received DatagramPacket.
 */
package valravan.delayedproxy.network.eventlisteners;

import java.net.DatagramPacket;

import valravan.delayedproxy.network.DatagramBase;

public interface PacketReceivedListener {

    /**
     * The source parameter passes the DatagramBase associated with the packet.
     */
    void packetReceived(DatagramBase source, DatagramPacket packet);
    
	
}
