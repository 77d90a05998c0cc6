/*
 * Checked exception that carries no message or cause of its own.
 */
package valravan.delayedproxy.exceptions;

public class ProxyStartException extends Exception
{
	private static final long serialVersionUID = 1L;
}
