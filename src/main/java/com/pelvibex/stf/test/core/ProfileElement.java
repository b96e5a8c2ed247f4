/*
 * Reads the attributes of one Profile element into fields that the getters return unchanged. An
 * attribute that is absent leaves its String field null, because Hashtable.get gives null for a
 * missing key. The parent ServerElement creates one ProfileElement for each Profile child and
 * stores it by its type.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;

/**
 * A profile of a server: standalone, or the primary or secondary member of an HA pair.
 */
public class ProfileElement extends TestElement
{
	private String type;
	private String profileName;
	private String machineName;
	private boolean wrapper;
	private String lockFilePath;

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			// When the cursor is not on a Profile start tag, nothing is read and no mark is
			// pushed, so resetCursor must not run in that case.
			if ( cursor.markCursor( "Profile" ) )
			{
				Hashtable attributes = cursor.getAttributes();
				type = ( String ) attributes.get( "type" );
				profileName = ( String ) attributes.get( "profileName" );
				machineName = ( String ) attributes.get( "machineName" );
				// Boolean.parseBoolean gives true only for "true" in any letter case, so an absent
				// or misspelled isWrapper reads as false.
				wrapper = Boolean.parseBoolean( ( String ) attributes.get( "isWrapper" ) );
				lockFilePath = ( String ) attributes.get( "lockFilePath" );
				// Skips any child elements of Profile and drops the mark, leaving the cursor on
				// the Profile end tag for the parent's next nextElement.
				cursor.resetCursor();
			}
		}
		catch ( XMLStreamException e )
		{
			throwException( "Failed to parse TestEnvironment Configuration file", e );
		}
	}

	/**
	 * @return "standalone", "primary" or "secondary"
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * @return the name of the profile folder
	 */
	public String getProfileName()
	{
		return profileName;
	}

	/**
	 * @return the name of the machine the profile runs on
	 */
	public String getMachineName()
	{
		return machineName;
	}

	/**
	 * @return true if the server runs under a service wrapper
	 */
	public boolean isWrapper()
	{
		return wrapper;
	}

	/**
	 * @return the path of the HA lock file
	 */
	public String getLockFilePath()
	{
		return lockFilePath;
	}
}
