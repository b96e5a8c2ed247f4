/*
 * Parses the test environment file into two tables: machines and servers, each keyed by name. The
 * file is read once by initializeTestEnvironment. Each child element parses itself on the shared
 * cursor, and the getters look entries up by name.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;
import com.pelvibex.stf.util.StringHashtable;

import javax.xml.stream.XMLStreamException;

/**
 * The machines and servers of the test environment file.
 */
public class TestEnvironment extends TestElement
{
	/**
	 * StringHashtable is a Hashtable, so putting an entry whose name is null throws
	 * NullPointerException, and a repeated name replaces the earlier entry.
	 */
	private StringHashtable machines = new StringHashtable();
	private StringHashtable servers = new StringHashtable();

	/**
	 * Reads the test environment file.
	 * @param testEnvFile path of the file
	 * @throws STFException if the file cannot be read or is invalid
	 */
	public void initializeTestEnvironment( String testEnvFile ) throws STFException
	{
		// The StaxParser constructor already moves to the root start element, which the markCursor
		// check below relies on.
		populate( new StaxParser( testEnvFile ) );
	}

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			// The root element must be TestEnvironment; otherwise throwException aborts before any
			// child is read.
			if ( !cursor.markCursor( "TestEnvironment" ) )
				throwException( "Invalid TestEnvironment Configuration file. No TestEnvironment element" );
			// Each child's populate ends on that child's end tag, so the next call reaches the
			// following sibling rather than the child's own children.
			while ( cursor.nextElement() )
			{
				String element = cursor.getLocalName();
				if ( element.equals( "Machine" ) )
				{
					MachineElement machine = new MachineElement();
					machine.populate( cursor );
					machines.put( machine.getMachineName(), machine );
				}
				else if ( element.equals( "Server" ) )
				{
					ServerElement server = new ServerElement();
					server.populate( cursor );
					servers.put( server.getServerName(), server );
				}
				else
				{
					throwException( "Found unsupported element " + element + " in TestEnvironment" );
				}
			}
			// Pops the root mark once every child has been read.
			cursor.resetCursor();
		}
		catch ( XMLStreamException e )
		{
			throwException( "Failed to parse TestEnvironment Configuration file", e );
		}
	}

	/**
	 * @param name the name of the server
	 * @return the server, or null when there is none of that name
	 */
	public ServerElement getServer( String name )
	{
		return ( ServerElement ) servers.get( name );
	}

	/**
	 * @param name the name of the machine
	 * @return the machine, or null when there is none of that name
	 */
	public MachineElement getMachine( String name )
	{
		return ( MachineElement ) machines.get( name );
	}

	/**
	 * @return the servers keyed by name
	 */
	public StringHashtable getServersList()
	{
		// Returns the live table.
		return servers;
	}
}
