package com.pelvibex.stf.framework;

/**
 * The exception specific to the
 * Systems Testing Framework
 */
public class STFException extends Exception
{
    /**
     * Creates a Default exception
     */
    public STFException()
    {
        super();
    }

    /**
     * Creates an exception with the message specified
     * @param message the message of this exception
     */
    public STFException(String message)
    {
        super(message);
    }

	/**
	 * Creates <code>STFException</code> with 
	 * the given message and the exception stack trace.
	 * @param message the message
	 * @param e the exception stack trace
	 */
	public STFException(String message, Throwable e) {
		// The cause is kept, so its stack trace is reported together with this exception's own
		// message.
		super(message, e);
	}
}
