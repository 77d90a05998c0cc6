/*
 * Signals a port number outside 1 to 65535, or port text that fails to parse.
 */
package valravan.delayedproxy.exceptions;

public class IncorrectPortNumberException extends Exception
{
    private static final long serialVersionUID = 1L;
}
