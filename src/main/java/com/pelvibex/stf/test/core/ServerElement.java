/*
 * Parses one Server element of the test environment: its required name and mode, optional flags,
 * and its Profile children. It delegates each Profile to a ProfileElement and keeps the results in
 * a map keyed by profile type. Each child's populate marks and resets the shared cursor, so the
 * loop here only ever sees direct children of this Server.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A server of the test environment with its profiles, keyed by profile type.
 */
public class ServerElement extends TestElement
{
	private String serverName;
	private String mode;
	private boolean autoStart;
	private boolean ha;
	private String gatewayMachine;
	private String shareName;
	private String primaryFESUrl;
	private String secondaryFESUrl;
	private boolean ssl;
	private boolean jetty;
	private boolean basicAuth;
	/**
	 * Keyed by ProfileElement.getType(). A second profile of the same type replaces the first, and
	 * a Profile without a type is stored under the null key, which HashMap allows.
	 */
	private Map<String, ProfileElement> profiles = new HashMap<String, ProfileElement>();

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			if ( cursor.markCursor( "Server" ) )
			{
				Hashtable attributes = cursor.getAttributes();
				serverName = ( String ) attributes.get( "name" );
				// throwException always throws, so a Server without a name stops the parse before
				// any other attribute is read.
				if ( serverName == null )
					throwException( "Server element must specify name attribute." );
				mode = ( String ) attributes.get( "mode" );
				if ( mode == null )
					throwException( "Server element must specify mode attribute." );
				// The boolean flags go through Boolean.parseBoolean, so an absent attribute or any
				// value other than "true" (case ignored) gives false.
				autoStart = Boolean.parseBoolean( ( String ) attributes.get( "isAutoStart" ) );
				ha = Boolean.parseBoolean( ( String ) attributes.get( "isHA" ) );
				gatewayMachine = ( String ) attributes.get( "gatewayMachine" );
				shareName = ( String ) attributes.get( "shareName" );
				primaryFESUrl = ( String ) attributes.get( "primaryFESUrl" );
				secondaryFESUrl = ( String ) attributes.get( "secondaryFESUrl" );
				ssl = Boolean.parseBoolean( ( String ) attributes.get( "isSsl" ) );
				jetty = Boolean.parseBoolean( ( String ) attributes.get( "isJetty" ) );
				basicAuth = Boolean.parseBoolean( ( String ) attributes.get( "isBasicAuth" ) );

				// Because markCursor pushed this Server's depth, nextElement returns false at the
				// Server end tag instead of walking into the next sibling.
				while ( cursor.nextElement() )
				{
					String element = cursor.getLocalName();
					// Any non-Profile child is rejected, so a Server may contain only Profile
					// elements.
					if ( !element.equals( "Profile" ) )
						throwException( "Found unsupported element " + element + " in Server " + serverName );
					ProfileElement profile = new ProfileElement();
					profile.populate( cursor );
					// For example, two children with type 'primary' leave only the later one in
					// the map.
					profiles.put( profile.getType(), profile );
				}
				// With every child already consumed, this just moves past the Server end tag and
				// pops the mark.
				cursor.resetCursor();
			}
		}
		catch ( XMLStreamException e )
		{
			throwException( "Failed to parse TestEnvironment Configuration file", e );
		}
	}

	/**
	 * @return the name of the server
	 */
	public String getServerName()
	{
		return serverName;
	}

	/**
	 * @return "fes", "fps", "ams" or "ags"
	 */
	public String getMode()
	{
		return mode;
	}

	/**
	 * @return true if the harness deploys, starts and stops the server
	 */
	public boolean isAutoStartServer()
	{
		return autoStart;
	}

	/**
	 * @return true for an HA pair of a primary and a secondary profile
	 */
	public boolean isHA()
	{
		return ha;
	}

	/**
	 * @return the name of the machine that shares the HA lock folders
	 */
	public String getGatewayMachine()
	{
		return gatewayMachine;
	}

	/**
	 * @return the share of a Windows gateway machine
	 */
	public String getShareName()
	{
		return shareName;
	}

	/**
	 * @return the name of the machine of the primary enterprise server
	 */
	public String getPrimaryFESUrl()
	{
		return primaryFESUrl;
	}

	/**
	 * @return the name of the machine of the secondary enterprise server
	 */
	public String getSecondaryFESUrl()
	{
		return secondaryFESUrl;
	}

	/**
	 * @return true if the server uses SSL
	 */
	public boolean isSsl()
	{
		return ssl;
	}

	/**
	 * @return true if the server uses Jetty
	 */
	public boolean isJetty()
	{
		return jetty;
	}

	/**
	 * @return true if the server uses basic authentication
	 */
	public boolean isbasicAuth()
	{
		return basicAuth;
	}

	/**
	 * @return the profiles keyed by type: "standalone", "primary" or "secondary"
	 */
	public Map<String, ProfileElement> getProfileElements()
	{
		// Returns the live map, so changes a caller makes are seen by every later caller.
		return profiles;
	}
}
