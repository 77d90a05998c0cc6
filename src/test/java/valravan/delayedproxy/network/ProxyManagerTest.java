/*
 * Tests ProxyManager against a UdpEcho server on loopback, forwarding from a free local port to
 * the echo port and sending datagrams from client sockets. The tests check the echoes, the traffic
 * counters, the exception types a bad start throws, and what reaches the fatal-error listener.
 * setUp gives each test a fresh echo server and port, and tearDown stops the proxy threads before
 * closing the echo socket.
 */
package valravan.delayedproxy.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static valravan.delayedproxy.UdpEcho.receive;
import static valravan.delayedproxy.UdpEcho.send;
import static valravan.delayedproxy.UdpEcho.waitFor;
import static valravan.delayedproxy.UdpEcho.waitUntilForwarding;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valravan.delayedproxy.UdpEcho;
import valravan.delayedproxy.exceptions.IncorrectPortNumberException;
import valravan.delayedproxy.exceptions.LoopbackException;

public class ProxyManagerTest
{
	private UdpEcho echo;
	private int localPort;
	/**
	 * JUnit 4 builds a new test instance per method, so each test gets its own ProxyManager;
	 * tearDown calls stopThreads even when the test never started it.
	 */
	private ProxyManager proxy = new ProxyManager();
	
	@Before
	public void setUp()
	throws Exception
	{
		echo = new UdpEcho();
		// freePort closes its socket before returning, so the port is only free until something
		// else binds it; the proxy binds it later.
		localPort = UdpEcho.freePort();
	}
	
	@After
	public void tearDown()
	{
		proxy.stopThreads();
		echo.close();
	}
	
	@Test
	public void packetLossDropsTowardsServerAndCountsWhatPasses()
	throws Exception
	{
		proxy.startThreads("127.0.0.1:" + echo.port, localPort);
		try(DatagramSocket client = new DatagramSocket()) {
			waitUntilForwarding(client, localPort);
			for(int i = 0; i < 5; i++)
			{
				send(client, localPort, "p" + i);
				assertEquals("p" + i, receive(client, 2000));
			}
			// The counters change on the proxy's threads, so they are polled rather than read
			// once; six is the five payloads plus the one "ready" that came back.
			waitFor(() -> proxy.getNumPacketsSentToClient() == 6); //5 and "ready"
			assertEquals(6, proxy.getNumPacketsSentToServer());
			assertEquals(0, proxy.getNumPacketsLostToServer());
			
			// The new percentage must take effect on a running proxy: the five datagrams count as
			// lost, none reach the echo server, no reply arrives within 300 ms, and sent-to-server
			// stays at 6.
			proxy.setPacketLossPercentage(100); //while running
			for(int i = 0; i < 5; i++)send(client, localPort, "lost" + i);
			waitFor(() -> proxy.getNumPacketsLostToServer() == 5);
			try {
				fail("got back " + receive(client, 300));
			} catch(SocketTimeoutException exc) {}
			assertEquals(6, proxy.getNumPacketsSentToServer());
		}
	}
	
	@Test
	public void eachClientGetsOnlyItsOwnReplies()
	throws Exception
	{
		proxy.startThreads("127.0.0.1:" + echo.port, localPort);
		// The two sockets take different ephemeral ports, and the sends are interleaved, so each
		// echo has to go back to the source it came from; waiting on first alone is enough because
		// the local port is then bound.
		try(DatagramSocket first = new DatagramSocket(); DatagramSocket second = new DatagramSocket()) {
			waitUntilForwarding(first, localPort);
			for(int i = 0; i < 3; i++)
			{
				send(first, localPort, "first" + i);
				send(second, localPort, "second" + i);
			}
			for(int i = 0; i < 3; i++)
			{
				assertEquals("first" + i, receive(first, 2000));
				assertEquals("second" + i, receive(second, 2000));
			}
		}
	}
	
	@Test
	public void badStartsThrowAndStartNoThread()
	throws Exception
	{
		// The cases are a target equal to the local port on loopback, a local port above 65535,
		// port 0, a non-numeric port, an empty target, two colons, and a host under the reserved
		// invalid name, which never resolves.
		assertStartFails(LoopbackException.class, "127.0.0.1:" + localPort, localPort);
		assertStartFails(IncorrectPortNumberException.class, "127.0.0.1:" + echo.port, 70000);
		assertStartFails(IncorrectPortNumberException.class, "127.0.0.1:0", localPort);
		assertStartFails(IncorrectPortNumberException.class, "127.0.0.1:port", localPort);
		assertStartFails(MalformedURLException.class, "", localPort);
		assertStartFails(MalformedURLException.class, "127.0.0.1:1:2", localPort);
		assertStartFails(UnknownHostException.class, "nohost.invalid:" + echo.port, localPort);
	}
	
	private void assertStartFails(Class<? extends Exception> expected, String target, int port)
	{
		try {
			proxy.startThreads(target, port);
			fail(target + " on " + port + " started");
		} catch(Exception exc) {
			// Comparing classes rather than using instanceof makes a subclass of the expected
			// exception fail too.
			assertEquals(expected, exc.getClass());
		}
		// Every one of the seven calls reuses the same proxy, so this checks that each failed
		// start leaves it not running.
		assertFalse(proxy.isProxyRunning());
	}
	
	@Test
	public void boundLocalPortReachesTheFatalErrorListener()
	throws Exception
	{
		final BlockingQueue<Exception> errors = new ArrayBlockingQueue<Exception>(4);
		proxy.setThreadFatalErrorListener((source, error) -> errors.add(error));
		// holder keeps the port taken for the whole test, so the bind fails on the proxy's own
		// thread; the BindException arrives through the listener rather than from startThreads,
		// and the proxy then stops reporting itself as running.
		try(DatagramSocket holder = new DatagramSocket(localPort)) {
			proxy.startThreads("127.0.0.1:" + echo.port, localPort);
			assertTrue(errors.poll(10, TimeUnit.SECONDS) instanceof BindException);
			waitFor(() -> !proxy.isProxyRunning());
		}
	}
}
