package valravan.delayedproxy.network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

import valravan.delayedproxy.network.eventlisteners.PacketReceivedListener;
import valravan.delayedproxy.network.eventlisteners.ThreadFatalErrorListener;

/**
 * Base class for classes that handle DatagramPackets.
 * It allows adding packets to own queue.
 * All packets are delayed and after that delay they're processed in order from the queue.
 * After calling sendAll[...] they're finally forwarded to a third party.
 * Packets in the queue:
 * - are issued with date and time in which they've been added to the queue
 * - when sent to a third party, are removed from the packet queue
 * The delay also applies to lost packed, this means that lost packets in the queue need to be deleted as well before anything else is sent according to the proper queue order.
 * Timers have a miliseconds precision.
 */
public class DatagramBase
{
	/**
	 * 65536 bytes fits any UDP payload, so received datagrams are never truncated.
	 */
	protected static final int PACKET_SIZE = 65536;
	private LinkedList<DelayedDatagramPacket> packetQueue = new LinkedList<DelayedDatagramPacket>(); //contains all packets waiting to be sent, ordered
	private int numPacketsLost = 0; //number of packets that were lost in a connection
	private int numPacketsSent = 0; //number of packets that were actually sent out
	private int packetDelay = 0; //delay of all packets in miliseconds
	private int packetLossChance = 0; //loss chance of all packets 0%-100%
	private Vector<PacketReceivedListener> packetReceivedListenersArray = new Vector<PacketReceivedListener>();
	protected DatagramSocket socket = null; //socket used to send and receive packets
	private Vector<ThreadFatalErrorListener> threadFatalErrorListenersArray = new Vector<ThreadFatalErrorListener>();
	public Thread thread = null;
	
	public void addPacketReceivedListener(PacketReceivedListener listener)
	{
		packetReceivedListenersArray.add(listener);
	}
	
	public synchronized void addPacketToQueue(DatagramPacket packet)
	{
		// The delay is fixed when the packet is queued; a later delay change only affects newer
		// packets.
		packetQueue.add(new DelayedDatagramPacket(packet, packetDelay));
	}
	
	public void addThreadFatalErrorListener(ThreadFatalErrorListener listener)
	{
		threadFatalErrorListenersArray.add(listener);
	}
	
	protected void cleanUpSocket()
	{
		try {
			// Either call may fail, for example when the socket was never created; each failure is
			// ignored so close still runs.
			socket.disconnect();
		} catch(Exception exc) {}
		try {
			socket.close(); //finally close socket
		} catch(Exception exc) {}
	}
	
	protected void execPacketReceivedListeners(DatagramPacket packet)
	{
		Iterator<PacketReceivedListener> iterator = packetReceivedListenersArray.iterator();
		PacketReceivedListener listener;
		
		while(iterator.hasNext())
		{
			listener = iterator.next();
			// Listeners run on the receiving thread, so a slow listener holds up that thread's
			// receive and send loop.
			listener.packetReceived(this, packet);
		}
	}
	
	protected void execThreadFatalErrorListeners(Exception exception)
	{
		Iterator<ThreadFatalErrorListener> iterator = threadFatalErrorListenersArray.iterator();
		ThreadFatalErrorListener listener;
		
		while(iterator.hasNext())
		{
			listener = iterator.next();
			listener.fatalError(this, exception);
		}
	}
	
	public synchronized int getPacketDelayMs()
	{
		return packetDelay;
	}
	
	public synchronized int getPacketLossChance()
	{
		return packetLossChance;
	}
	
	public synchronized int getNumPacketsLost()
	{
		return numPacketsLost;
	}
	
	public synchronized int getNumPacketsSent()
	{
		return numPacketsSent;
	}
	
	protected boolean hasMorePackets()
	{
		// Not synchronized, so the result may already be stale by the time the caller acts on it.
		return !packetQueue.isEmpty();
	}
	
	/**
	 * Get a oldest available packet from the packet queue.
	 * Only the packets that passed the delay counter will be taken into account.
	 * 
	 * @return oldest available packet or null if no packet is available
	 */
	protected synchronized DatagramPacket popPacketFromQueue()
	{
		Iterator<DelayedDatagramPacket> iterator = packetQueue.iterator();
		DelayedDatagramPacket delayedPacket;
		
		while(iterator.hasNext())
		{
			delayedPacket = iterator.next();
			// The whole queue is scanned, so a packet that is due can leave before an older packet
			// that still has a longer delay.
			if(delayedPacket.isAfterDelay())
			{
				// Removing through the list rather than the iterator is only sound because the
				// method returns right after.
				packetQueue.remove(delayedPacket);
				//check if this packet is going to be lost
				Random random = new Random();
				// nextInt(100) gives 0-99, so a chance of 0 never drops a packet and 100 always
				// does; with 30, about 30 in 100 are dropped.
				int randomLossChance = random.nextInt(100);
				if(randomLossChance < packetLossChance)
				{
					numPacketsLost++;
					// The lost packet counts as consumed, and the search starts again for the next
					// packet that is due.
					return popPacketFromQueue(); //tail recursion
				}
				return delayedPacket.packet;
			}
		}
		
		return null;
	}
	
	protected void sendAllPackets()
	throws IOException
	{
		DatagramPacket packet = popPacketFromQueue();
		while(packet != null)
		{
			// Each packet keeps the destination it already holds.
			sendPacket(packet, packet.getAddress(), packet.getPort());
			packet = popPacketFromQueue();
		}
	}
	
	protected void sendAllPackets(HostInfo targetInfo)
	throws IOException
	{
		sendAllPackets(targetInfo.address, targetInfo.port);
	}
	
	protected void sendAllPackets(InetAddress address, int port)
	throws IOException
	{
		DatagramPacket packet = popPacketFromQueue();
		while(packet != null)
		{
			sendPacket(packet, address, port);
			packet = popPacketFromQueue();
		}
	}
	
	/**
	 * Send a packet
	 * 
	 * @param address address of the third party the packet will be sent to
	 * @param port port of the third party the packet will be sent to
	 * @throws IOException when any network error occurs
	 */
	private void sendPacket(DatagramPacket packet, InetAddress address, int port)
	throws IOException
	{
		packet.setAddress(address);
		packet.setPort(port);
		socket.send(packet);
		// Only this counter update is synchronized; the send runs outside the lock so the queue is
		// not blocked during network I/O.
		synchronized(this) {numPacketsSent++;}
	}
	
	public synchronized void setPacketDelayMs(int miliseconds)
	{
		// Negative delays are clamped to 0, so packets go out on the next loop pass.
		if(miliseconds < 0)miliseconds = 0;
		packetDelay = miliseconds;
	}
	
	public synchronized void setPacketLossChance(int percentage)
	{
		if(percentage < 0)percentage = 0;
		// Clamped to 0-100 to match the nextInt(100) check.
		if(percentage > 100)percentage = 100;
		packetLossChance = percentage;
	}
}
