package valravan.delayedproxy.network;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import valravan.delayedproxy.exceptions.IncorrectPortNumberException;

/**
 * Used to store information about an Internet host's address and port.
 */
public class HostInfo
{
	public InetAddress address = null;
	/**
	 * Defaults to 1, the lowest valid port, until one is set.
	 */
	public int port = 1;
	
	public HostInfo()
	{
		
	}
	
	public HostInfo(String addressString)
	throws MalformedURLException, UnknownHostException, IncorrectPortNumberException
	{
		setHostInfoFromStringAddressPort(addressString);
	}
	
	public HostInfo(String hostName, int port)
	throws UnknownHostException
	{
		this(InetAddress.getByName(hostName), port);
	}
	
	public HostInfo(InetAddress address, int port)
	{
		this.address = address;
		this.port = port;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof HostInfo)
		{
			HostInfo other = (HostInfo)obj;
			// Assumes address is not null; a HostInfo built by the empty constructor would throw
			// here.
			if(address.equals(other.address) && port == other.port)return true;
			return false;
		}
		// For a non-HostInfo argument this falls back to identity equality, which is false.
		return super.equals(obj);
	}
	
	public void setAddressFromHostName(String hostName)
	throws UnknownHostException
	{
		address = InetAddress.getByName(hostName);
	}
	
	/**
	 * Set variables from a string
	 * 
	 * @param addressPort correct format: host:port, for example: example.com:1337
	 * @throws IncorrectPortNumberException port number is not in allowed range (1-65535)
	 * @throws MalformedURLException given string is malformed
	 * @throws UnknownHostException can't resolve a host name
	 */
	public void setHostInfoFromStringAddressPort(String addressPort)
	throws IncorrectPortNumberException, MalformedURLException, UnknownHostException
	{
		// "host" alone keeps the current port; "host:80" sets it. An IPv6 literal splits into more
		// than two parts and is rejected as malformed.
		String[] splittedString = addressPort.split(":");
		// ":80" gives an empty first part and is rejected.
		if(splittedString.length == 0 || splittedString.length > 2 || splittedString[0].isEmpty())
		{
			throw new MalformedURLException();
		}
		String address = splittedString[0];
		if(splittedString.length > 1) //check if a port number was provided
		{
			try {
				// The port field is assigned before validation, so a rejected value such as 70000
				// stays stored in the object.
				port = Integer.parseInt(splittedString[1]);
				validatePort(port); //check if port is correct
			} catch(Exception exc) {
				// Both a non-numeric port and an out-of-range port are reported as
				// IncorrectPortNumberException.
				throw new IncorrectPortNumberException();
			}
		}
		this.address = InetAddress.getByName(address);
	}
	
	/**
	 * Check if port number is within allowed range
	 * 
	 * @throws IncorrectPortNumberException port number is not in allowed range (1-65535)
	 */
	public static void validatePort(int port) throws IncorrectPortNumberException
	{
		if(port < 1 || port > 65535)throw new IncorrectPortNumberException();
	}
}
