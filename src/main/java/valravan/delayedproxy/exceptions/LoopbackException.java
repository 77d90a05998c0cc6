/*
 * Signals that the target host's port equals the proxy's own local port.
 */
package valravan.delayedproxy.exceptions;

public class LoopbackException extends Exception
{
	private static final long serialVersionUID = 1L;
}
