package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;

/**
 * This class encapsulates the configuration parameter for a machine 
 * used in the test execution environment. 
 * 
 */
public class MachineElement extends TestElement
{
	/**
	 * Holds the name attribute; populate or setMachineName sets it.
	 */
	private String  machine;
	private String address;
	private boolean isWin;
	
	/**
	 * @exclude
	 */
	protected void populate(StaxParser cursor) throws STFException
	{
		try
		{
			// Unlike the test case elements, a missing Machine element is an error here.
			if ( cursor.markCursor( "Machine" ))
			{
				Hashtable attributes = cursor.getAttributes();
				machine =(String)  attributes.get( "name" );
				// The name must be present and not blank; whitespace-only counts as missing.
				if ( machine == null || machine.trim().equalsIgnoreCase( "" ) )
					throw new STFException( "Machine element msut specify name attribute." );
	         
				address = ( String )  attributes.get( "address" );
				if ( address == null || address.trim().equalsIgnoreCase( "" ) )
					throw new STFException( "Machine element msut specify address attribute." );
	         
				// parseBoolean yields true only for "true" in any case; an absent or other value
				// gives false.
				isWin = Boolean.parseBoolean( ( String ) attributes.get( "isWindows" ) );
				if ( machine == null || machine.trim().equalsIgnoreCase( "" ) )
					throw new STFException( "Machine element msut specify os attribute." );
				cursor.resetCursor();
			}	       	
			else
			{
				throw new STFException( "Invalid TestEnvironment Configuration file. No machine details specified" );
			}
		}
		catch (XMLStreamException e)
		{
			// XML read errors are wrapped so callers handle only STFException.
			throw new STFException( "Failed to parse TestEnvironment Configuration file", e );
		}
	}
	
	
	/**
	 * Method to get the address of the machine 
	 * @return The address of the machine
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * Method to set the address of machine
	 * @param address The address of the machine
	 */
	public void setAddress( String address )
	{
		this.address = address;
	}

	/**
	 * Method to get the name of the machine
	 * @return String representing the machine name
	 */
	public String getMachineName()
	{
		return machine;
	}

	/**
	 * Method to set the name of the machine
	 * @param machineName String representing the machine name
	 */
	public void setMachineName( String machineName )
	{
		machine = machineName;
	}
	
	/**
	 * Method to specify whether the machine's operating system is Windows
	 * @return True if the machine's operating system is Windows and false otherwise
	 */
	public boolean isWindows()
	{
		return isWin;
	}
	
	/**
	 * Method to set whether the machines operating system is Windows
	 * @param win - True if the machine's operating system is windows, false otherwise
	 */
	public void setWindows( boolean win )
	{
		this.isWin = win;
	}
	
}
