package valravan.delayedproxy.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

/**
 * Receives packets from the client and simulates things like packet loss or delay before those packets are finally forwarded to the server.
 *
 */
public class ClientReceiver extends DatagramBase implements Runnable
{
	public Exception fatalError = null; //contains exception if an error had occured in the thread
	private volatile boolean bKeepRunning = true; //used to quit the thread loop
	private int port = 0; //local port on which those packets will be received
	
	/**
	 * Constructor
	 * 
	 * @param port local port on which those packets will be received
	 */
	public ClientReceiver(int port)
	{
		this.port = port;
	}
	
	/**
	 * Quit the thread's main loop.
	 */
	public void quit()
	{
		bKeepRunning = false;
	}

	@Override
	public void run()
	{
		// Any exception that leaves the loop ends the thread and goes to the fatal error
		// listeners, never to the caller.
		try {
			threadMain();
		} catch(Exception exc) {
			execThreadFatalErrorListeners(exc);
		} finally {
			// The socket is closed on both normal quit and error, which frees the port for a later
			// restart.
			cleanUpSocket();
		}
	}
	
	/**
	 * Thread's main function
	 * 
	 * @throws Exception when a socket error occurs
	 */
	private void threadMain()
	throws Exception
	{
		socket = new DatagramSocket(port);
		// The 1 ms timeout keeps receive() from blocking, so queued packets are still flushed and
		// quit() is seen even when no client is sending.
		socket.setSoTimeout(1); //timeout after 1 miliseconds when receiving packets
		DatagramPacket packet = null;
		
		while(bKeepRunning)
		{
			// Packets from the server side carry the client's address already, so they are sent to
			// their own address rather than to a fixed target.
			sendAllPackets();
			// A fresh buffer is needed on each pass because listeners keep the packet object in
			// another queue.
			packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
			try {
				socket.receive(packet);
				execPacketReceivedListeners(packet); //pass packet to be forwarded to the server
			} catch(SocketTimeoutException exc) {} //ignore, continue looping
		}
	}
}
