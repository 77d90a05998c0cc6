package valravan.delayedproxy.network;

import java.net.DatagramPacket;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import valravan.delayedproxy.exceptions.IncorrectPortNumberException;
import valravan.delayedproxy.exceptions.LoopbackException;
import valravan.delayedproxy.network.eventlisteners.PacketReceivedListener;
import valravan.delayedproxy.network.eventlisteners.ThreadFatalErrorListener;

/**
 * Used to manage the proxy. Creates and removes client and server threads, etc.
 *
 */
public class ProxyManager
{
	/**
	 * Listens for packets receiving in the ServerSender class and when a packet is received forwards it to the ClientReceiver thread
	 */
	class ServerPacketReceivedListener implements PacketReceivedListener
	{
		public void packetReceived(DatagramBase packetReceiver, DatagramPacket packet)
		{
			// Only ServerSender instances register this listener, so the cast holds.
			ServerSender sender = (ServerSender)packetReceiver;
			HostInfo clientInfo = sender.getClientInfo();
			// The reply is readdressed to the client it came through, so ClientReceiver's
			// address-keeping send returns it to that client.
			packet.setAddress(clientInfo.address);
			packet.setPort(clientInfo.port);
			clientReceiver.addPacketToQueue(packet);
		}
	}
	
	/**
	 * Listens for packets receiving in the ClientReceiver class and when a packet is received forwards it to a appropriate ServerSender thread
	 *
	 */
	class ClientPacketReceivedListener implements PacketReceivedListener
	{
		public void packetReceived(DatagramBase packetReceiver, DatagramPacket packet)
		{
			// The client's source address and port identify the session; each distinct pair gets
			// its own ServerSender and its own outgoing socket.
			HostInfo clientInfo = new HostInfo(packet.getAddress(), packet.getPort());
			ServerSender serverSender = findServerSender(clientInfo);
			// Runs on the ClientReceiver thread; the ServerSender queue is synchronized for that
			// reason.
			serverSender.addPacketToQueue(packet);
		}
	}
	
	private ClientReceiver clientReceiver = null;
	private Timer cleanUpTimer = new Timer();
	private int packetDelayMs = 0;
	private int packetLossPercentage = 0; //0% - 100%
	private HostInfo targetHostInfo = null;
	private ThreadFatalErrorListener threadErrorListener = null; //get notifications from threads if some fatal error has occured in them
	// Iterated on the receiver, timer and event threads while the others add or remove, so each
	// iteration walks its own snapshot.
	private CopyOnWriteArrayList<ServerSender> serverSenders = new CopyOnWriteArrayList<ServerSender>();
	
	/**
	 * Find a server sender thread that is responsible for given client
	 */
	private ServerSender findServerSender(HostInfo clientInfo)
	{
		Iterator<ServerSender> iterator = serverSenders.iterator();
		ServerSender serverSender;
		while(iterator.hasNext())
		{
			serverSender = iterator.next();
			// Uses HostInfo.equals, which compares both address and port.
			if(serverSender.isClientInfoEqual(clientInfo))return serverSender;
		}
		
		//create a new server sender thread if one for the given client does not exist
		return startServerSenderThread(clientInfo, targetHostInfo);
	}
	
	private void killDeadConnectionThreads()
	{
		int i = 0;
		ServerSender serverSender;
		while(i < serverSenders.size())
		{
			serverSender = serverSenders.get(i);
			if(serverSender.isConnectionDead())
			{
				serverSender.quit();
				serverSenders.remove(i);
				// The index is stepped back so the element that moved into slot i is checked next.
				i--;
			}
			
			i++;
		}
	}
	
	public int getPacketDelay()
	{
		return packetDelayMs;
	}
	
	public int getPacketLossPercentage()
	{
		return packetLossPercentage;
	}
	
	public int getNumPacketsSentToClient()
	{
		return clientReceiver.getNumPacketsSent();
	}
	
	public int getNumPacketsLostToClient()
	{
		return clientReceiver.getNumPacketsLost();
	}
	
	public int getNumPacketsSentToServer()
	{
		int num = 0;
		Iterator<ServerSender> iterator = serverSenders.iterator();
		ServerSender serverSender;
		
		while(iterator.hasNext())
		{
			serverSender = iterator.next();
			num += serverSender.getNumPacketsSent();
		}
		
		return num;
	}
	
	public int getNumPacketsLostToServer()
	{
		int num = 0;
		Iterator<ServerSender> iterator = serverSenders.iterator();
		ServerSender serverSender;
		
		while(iterator.hasNext())
		{
			serverSender = iterator.next();
			num += serverSender.getNumPacketsLost();
		}
		
		return num;
	}
	
	/**
	 * Check if a proxy is running
	 * 
	 * @return true if the client thread or any server thread is alive
	 */
	public boolean isProxyRunning()
	{
		boolean bClientThread = isThreadRunning(clientReceiver);
		boolean bServerThread = isThreadRunning(serverSenders);
		// Either side still alive counts as running, which is what stopThreads waits on.
		if(!bClientThread && !bServerThread)return false;
		return true;
	}

	private boolean isThreadRunning(DatagramBase datagramBase)
	{
		if(datagramBase == null)return false;
		return isThreadRunning(datagramBase.thread);
	}
	
	private boolean isThreadRunning(CopyOnWriteArrayList<ServerSender> serverSendersArray)
	{
		Iterator<ServerSender> iterator = serverSendersArray.iterator();
		ServerSender serverSender;
		
		while(iterator.hasNext())
		{
			serverSender = iterator.next();
			if(isThreadRunning(serverSender))return true;
		}
		
		return false;
	}
	
	private boolean isThreadRunning(Thread thread)
	{
		if(thread != null && thread.isAlive())return true;
		return false;
	}
	
	public void setPacketDelay(int miliseconds)
	{
		if(miliseconds < 0)miliseconds = 0;
		packetDelayMs = miliseconds;
		
		// The delay is split across both legs: 100 ms total gives 50 ms client-to-server and 50 ms
		// back. An odd value loses 1 ms, for example 101 becomes 50 + 50.
		if(clientReceiver != null)clientReceiver.setPacketDelayMs(miliseconds / 2); //each of these two points has to add half of delay so the total delay is correct
		Iterator<ServerSender> iterator = serverSenders.iterator();
		ServerSender serverSender;
		while(iterator.hasNext())
		{
			serverSender = iterator.next();
			serverSender.setPacketDelayMs(miliseconds / 2);
		}
	}
	
	public void setPacketLossPercentage(int percentage)
	{
		if(percentage < 0)percentage = 0;
		if(percentage > 100)percentage = 100;
		packetLossPercentage = percentage;
		
		if(clientReceiver != null)clientReceiver.setPacketLossChance(percentage);
		Iterator<ServerSender> iterator = serverSenders.iterator();
		ServerSender serverSender;
		while(iterator.hasNext())
		{
			serverSender = iterator.next();
			// The full percentage is applied on each leg, so a round trip is lost more often than
			// the set value; 10% per leg gives 19% round-trip loss.
			serverSender.setPacketLossChance(percentage);
		}
	}
	
	public void setThreadFatalErrorListener(ThreadFatalErrorListener listener)
	{
		threadErrorListener = listener;
	}
	
	private void startClientReceiverThread(int localPort)
	{
		clientReceiver = new ClientReceiver(localPort);
		if(threadErrorListener != null)clientReceiver.addThreadFatalErrorListener(threadErrorListener);
		clientReceiver.addPacketReceivedListener(new ClientPacketReceivedListener());
		clientReceiver.setPacketDelayMs(packetDelayMs / 2); //each of these two points has to add half of delay so the total delay is correct
		clientReceiver.setPacketLossChance(packetLossPercentage);
		Thread clientReceiverThread = new Thread(clientReceiver); //start thread
		clientReceiverThread.start();
		clientReceiver.thread = clientReceiverThread; //remember thread handle
	}
	
	private ServerSender startServerSenderThread(HostInfo clientInfo, HostInfo targetInfo)
	{
		ServerSender serverSender = new ServerSender(clientInfo, targetInfo);
		if(threadErrorListener != null)serverSender.addThreadFatalErrorListener(threadErrorListener);
		serverSender.addPacketReceivedListener(new ServerPacketReceivedListener());
		serverSender.setPacketDelayMs(packetDelayMs / 2); //each of these two points has to add half of delay so the total delay is correct
		serverSender.setPacketLossChance(packetLossPercentage);
		Thread serverSenderThread = new Thread(serverSender); //start thread
		serverSenderThread.start();
		serverSender.thread = serverSenderThread; //remember thread handle
		serverSenders.add(serverSender);
		return serverSender;
	}
	
	public void startThreads(String targetAddress, int localPort)
	throws LoopbackException, IncorrectPortNumberException, MalformedURLException, UnknownHostException
	{
		HostInfo.validatePort(localPort);
		
		// Parsing and resolving happen before any thread starts, so a bad address leaves nothing
		// running.
		targetHostInfo = new HostInfo(targetAddress); //will also verify that string of address is correct and within appropriate port range
		// Only the ports are compared, so any host using the same port as the local port is
		// rejected as a loop, not just localhost.
		if(targetHostInfo.port == localPort)throw new LoopbackException(); //thrown if target port equals localPort, e.g. localhost:1234 with localPort 1234
		
		TimerTask timerTask = new TimerTask() { //kills server sender threads that died because of unactivity
			public void run()
			{
				killDeadConnectionThreads();
			}
		};
		
		startClientReceiverThread(localPort);
		
		cleanUpTimer.cancel();
		cleanUpTimer = new Timer();
		// Runs every 30 s, first after 30 s, matching MAX_LAST_RECEIVED_TIME_MS, so an idle sender
		// lives for about 30-60 s.
		cleanUpTimer.scheduleAtFixedRate(timerTask, ServerSender.MAX_LAST_RECEIVED_TIME_MS, ServerSender.MAX_LAST_RECEIVED_TIME_MS);
	}
	
	public void stopThreads()
	{
		// A cancelled Timer cannot be reused, which is why startThreads creates a new one.
		cleanUpTimer.cancel();
		
		//tell threads to quit looping
		if(clientReceiver != null)clientReceiver.quit();
		Iterator<ServerSender> iterator = serverSenders.iterator();
		while(iterator.hasNext())iterator.next().quit();
		
		//wait for all threads to finish
		try {
			while(isProxyRunning())Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		clientReceiver = null;
		serverSenders.clear();
	}
}
