package valravan.delayedproxy.network;

import java.net.DatagramPacket;
import java.util.Date;

/**
 * Wraps around a DatagramPacket and gives information about packet's delay
 */
public class DelayedDatagramPacket
{
	public DatagramPacket packet = null;
	private int delayMs = 0;
	/**
	 * The timestamp is set when the wrapper is created, which is when the packet is queued.
	 */
	private Date dateIssued = new Date();
	
	public DelayedDatagramPacket(DatagramPacket packet)
	{
		this.packet = packet;
	}
	
	public DelayedDatagramPacket(DatagramPacket packet, int delayMs)
	{
		setDelay(delayMs);
		this.packet = packet;
	}
	
	public boolean isAfterDelay()
	{
		Date dateCurrent = new Date();
		long timeDifference = dateCurrent.getTime() - dateIssued.getTime();
		// A delay of 0 is always due, since the time difference is never negative on a steady
		// clock.
		if(timeDifference >= delayMs)return true;
		return false;
	}
	
	public int getDelay()
	{
		return delayMs;
	}
	
	/**
	 * Set new delay value.
	 * 
	 * @param miliseconds minimum 0 miliseconds
	 */
	public void setDelay(int miliseconds)
	{
		if(miliseconds < 0)miliseconds = 0;
		delayMs = miliseconds;
	}
	
}
