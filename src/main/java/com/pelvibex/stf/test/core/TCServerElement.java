/*
 * Reads one Server reference inside a TestSuite, keeping only its required name. The suite uses
 * that name to key its servers, and it must match a server of the test environment.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import javax.xml.stream.XMLStreamException;

/**
 * A server that a test suite uses, named after a server of the test environment.
 */
public class TCServerElement extends TestElement
{
	private String name;

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			if ( cursor.markCursor( "Server" ) )
			{
				name = ( String ) cursor.getAttributes().get( "name" );
				// A missing name throws, so the suite's server table never gets a null key from
				// here.
				if ( name == null )
					throwException( "Server element of a TestSuite must specify name attribute." );
				cursor.resetCursor();
			}
		}
		catch ( XMLStreamException e )
		{
			throwException( "Failed to parse the TestSpecification file", e );
		}
	}

	/**
	 * @return the name of the server in the test environment
	 */
	public String getName()
	{
		return name;
	}
}
