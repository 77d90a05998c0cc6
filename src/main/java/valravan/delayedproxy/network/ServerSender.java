package valravan.delayedproxy.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * Used to deliver/forward packets to a third party (server)
 */
public class ServerSender extends DatagramBase implements Runnable
{
	/**
	 * A sender counts as dead after 30 s with no reply from the server, even if the client is
	 * still sending.
	 */
	public static final long MAX_LAST_RECEIVED_TIME_MS = 30000; //30s, time after which we can assume that the connection with server died
	private volatile boolean bKeepRunning = true; //used to quit the thread loop
	private HostInfo clientInfo = null; //address of the client for which this server thread is created
	private Date lastReceivedPacketTime = new Date(); //time of receiving last packet from the server
	private HostInfo targetInfo = null; //address of the server to which packets are going to be sent
	
	public ServerSender(HostInfo clientInfo, HostInfo targetInfo)
	{
		this.clientInfo = clientInfo;
		this.targetInfo = targetInfo;
	}
	
	public HostInfo getClientInfo()
	{
		return clientInfo;
	}
	
	/**
	 * Returns true if connection with the server is dead, when it didn't respond for last (MAX_LAST_RECEIVED_TIME_MS)
	 */
	public boolean isConnectionDead()
	{
		long lastReceivedMs = lastReceivedPacketTime.getTime();
		Date dateCurrent = new Date();
		long currentMs = dateCurrent.getTime();
		// The check uses a strict greater-than, so exactly 30000 ms is still alive.
		if(currentMs - lastReceivedMs > MAX_LAST_RECEIVED_TIME_MS)return true;
		return false;
	}
	
	public boolean isClientInfoEqual(HostInfo clientInfo)
	{
		return this.clientInfo.equals(clientInfo);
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
		try {
			threadMain();
		} catch(Exception exc) {
			execThreadFatalErrorListeners(exc);
		}
		// Unlike ClientReceiver this is not in a finally block, so an Error that is not an
		// Exception would skip the socket close.
		cleanUpSocket();
	}
	
	/**
	 * Thread's main function
	 * 
	 * @throws Exception when a socket error occurs
	 */
	private void threadMain()
	throws Exception
	{
		// A separate ephemeral port per client lets the server's replies be matched back to the
		// right client.
		socket = new DatagramSocket(); //create socket on whatever port the OS gives for us
		socket.setSoTimeout(1); //timeout after 1 miliseconds when receiving packets
		DatagramPacket packet = null;
		
		while(bKeepRunning)
		{
			sendAllPackets(targetInfo);
			packet = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
			try {
				socket.receive(packet);
				// Only traffic from the server refreshes liveness; outgoing packets do not.
				lastReceivedPacketTime = new Date();
				execPacketReceivedListeners(packet); //pass packet to the main server object, so he can forward it to the client
			} catch(SocketTimeoutException exc) {} //ignore, continue looping
		}
	}
}
