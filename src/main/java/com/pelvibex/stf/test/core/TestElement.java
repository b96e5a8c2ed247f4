/*
 * The base of every parsed element. Each subclass reads itself from a shared StaxParser in
 * populate. The throwException helpers end a populate call by always throwing STFException.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

/**
 * Base of every element read from the test environment and test specification files.
 */
public abstract class TestElement
{
	/**
	 * Reads this element from the cursor, which stands on its start tag.
	 * @param cursor the parser positioned on this element
	 * @throws STFException if the element is invalid
	 */
	protected abstract void populate( StaxParser cursor ) throws STFException;

	/**
	 * @param message the message of the exception
	 * @throws STFException always
	 */
	protected void throwException( String message ) throws STFException
	{
		// Because this always throws, code after a throwException call in a populate never runs
		// for that input.
		throw new STFException( message );
	}

	/**
	 * @param message the message of the exception
	 * @param cause the cause of the failure
	 * @throws STFException always
	 */
	protected void throwException( String message, Throwable cause ) throws STFException
	{
		throw new STFException( message, cause );
	}
}
