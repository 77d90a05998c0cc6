package valravan.delayedproxy;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;

/**
 * Test helper: a UDP echo server on 127.0.0.1, on a port the OS gives, plus small client calls.
 */
public class UdpEcho implements Runnable, AutoCloseable
{
	public final DatagramSocket socket;
	public final int port;
	
	public UdpEcho()
	throws Exception
	{
		// Port 0 lets the OS pick a free port; binding to loopback keeps the echo reachable only
		// from this machine.
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		port = socket.getLocalPort();
		// The thread ends only when close() makes receive throw, so every test must close its
		// echo.
		new Thread(this).start();
	}
	
	@Override
	public void run()
	{
		try {
			while(true)
			{
				DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
				socket.receive(packet);
				// Payloads over 2048 bytes come back truncated to 2048.
				socket.send(packet); //back to its source
			}
		} catch(Exception exc) {} //closed
	}
	
	@Override
	public void close()
	{
		socket.close();
	}
	
	public static int freePort()
	throws Exception
	{
		// The port is free only at this moment; it is released on return, so another socket could
		// take it before the proxy binds it.
		try(DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	public static void send(DatagramSocket client, int port, String text)
	throws Exception
	{
		byte[] data = text.getBytes("UTF-8");
		client.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
	}
	
	/**
	 * @return the next datagram's text; SocketTimeoutException after timeoutMs
	 */
	public static String receive(DatagramSocket client, int timeoutMs)
	throws Exception
	{
		client.setSoTimeout(timeoutMs);
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		client.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
	}
	
	/**
	 * Sends "ready" until the proxy on port hands it back: the proxy binds its local port on its
	 * own thread, a moment after startThreads returns, and a datagram sent before that is dropped.
	 */
	public static void waitUntilForwarding(DatagramSocket client, int port)
	throws Exception
	{
		waitFor(() -> {
			send(client, port, "ready");
			try {
				return receive(client, 200).equals("ready");
			} catch(SocketTimeoutException exc) {
				return false;
			}
		});
	}
	
	public static void waitFor(Callable<Boolean> condition)
	throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		// A condition already true on the first call returns without sleeping; otherwise it is
		// polled every 10 ms for up to 10 s.
		while(!condition.call())
		{
			if(System.currentTimeMillis() > deadline)throw new AssertionError("condition not met in 10 s");
			Thread.sleep(10);
		}
	}
}
