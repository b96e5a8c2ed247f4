/*
 * Reads one FlowTestCase element of the test specification into its attribute values and its child
 * Scenario elements, and exposes them. populate reads all the attributes at once, then requires
 * every child element to be a Scenario, which parses itself from the same cursor. Attributes that
 * are missing stay null, except overWrite, which becomes false. The derived getters build the
 * application path and split the instance list.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;

/**
 * This class encapsulates the configuration parameter for a flow testcase of
 * a regression test suite
 */
public class FlowTestCaseElement extends TestCaseElement
{
	private String appGUID;
	private String appVersion;
	private String applicationFile;
	private boolean overWrite;
	private String outputFile;
	private String startupCmd;
	private String startupDir;
	private String cleanupCmd;
	private String cleanupDir;
	private String instanceName;
	private String instanceNames;
	/**
	 * Filled in file order by populate; calling populate again appends to the existing entries.
	 */
	private Vector<TestScenario> scenarios = new Vector<TestScenario>();

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			// When markCursor returns false nothing is read, and every field keeps its default.
			if ( cursor.markCursor( "FlowTestCase" ) )
			{
				Hashtable attributes = cursor.getAttributes();
				setName( ( String ) attributes.get( "name" ) );
				setTestBaseDir( ( String ) attributes.get( "baseDir" ) );
				appGUID = ( String ) attributes.get( "appGUID" );
				appVersion = ( String ) attributes.get( "appVersion" );
				applicationFile = ( String ) attributes.get( "applicationFile" );
				// Boolean.parseBoolean gives false for null and for anything other than "true" in
				// any letter case.
				overWrite = Boolean.parseBoolean( ( String ) attributes.get( "overWrite" ) );
				outputFile = ( String ) attributes.get( "outputFile" );
				startupCmd = ( String ) attributes.get( "startupCmd" );
				startupDir = ( String ) attributes.get( "startupDir" );
				cleanupCmd = ( String ) attributes.get( "cleanupCmd" );
				cleanupDir = ( String ) attributes.get( "cleanupDir" );
				instanceName = ( String ) attributes.get( "instanceName" );
				instanceNames = ( String ) attributes.get( "instanceNames" );

				// TestScenario.populate reads from the same cursor, so it is called as soon as
				// each Scenario is found.
				while ( cursor.nextElement() )
				{
					String element = cursor.getLocalName();
					// Any other child element stops parsing through throwException; scenarios
					// added before it stay in the list.
					if ( !element.equals( "Scenario" ) )
						throwException( "Found unsupported element " + element + " in FlowTestCase " + testCaseName );
					TestScenario scenario = new TestScenario();
					scenario.populate( cursor );
					scenarios.add( scenario );
				}
				// Reached only when all children were parsed without an exception.
				cursor.resetCursor();
			}
		}
		catch ( XMLStreamException e )
		{
			// XML errors are passed to throwException together with their cause.
			throwException( "Failed to parse the TestSpecification file", e );
		}
	}

	/**
	 * @return the guid of the application under test
	 */
	public String getAppGUID()
	{
		return appGUID;
	}

	/**
	 * @return the version of the application under test
	 */
	public String getAppVersion()
	{
		return appVersion;
	}

	/**
	 * @return the application file or folder under the base dir, or null when none is given
	 */
	public String getApplicationFilePath()
	{
		// Example: base dir "tests/flow1" and applicationFile "app.zip" give "tests/flow1/app.zip"
		// on Unix.
		return applicationFile == null ? null : getTestBaseDir() + File.separator + applicationFile;
	}

	/**
	 * @return true if an application already on the server is replaced
	 */
	public boolean isOverWrite()
	{
		return overWrite;
	}

	/**
	 * @return the base dir of the test case
	 */
	public String getTestCasepath()
	{
		return getTestBaseDir();
	}

	/**
	 * @return the folder that received messages are written to, or null for the default
	 */
	public String getOutputFile()
	{
		return outputFile;
	}

	/**
	 * @return the command run on the peer machines before the scenarios, or null
	 */
	public String getStartupCmd()
	{
		return startupCmd;
	}

	/**
	 * @return the folder the start-up command runs in
	 */
	public String getStartupDir()
	{
		return startupDir;
	}

	/**
	 * @return the command run on the peer machines after the scenarios, or null
	 */
	public String getCleanupCmd()
	{
		return cleanupCmd;
	}

	/**
	 * @return the folder the clean-up command runs in
	 */
	public String getCleanupDir()
	{
		return cleanupDir;
	}

	/**
	 * @return the one component instance whose peers run the start-up and clean-up commands
	 */
	public String getInstanceName()
	{
		return instanceName;
	}

	/**
	 * @return the component instances of the comma separated instanceNames attribute
	 */
	public String[] getInstanceNames()
	{
		// Example: "a, b ,c" gives ["a", "b", "c"]. split drops trailing empty strings, so "a,"
		// gives ["a"], while an empty attribute gives [""].
		return instanceNames == null ? new String[0] : instanceNames.split( "\\s*,\\s*" );
	}

	/**
	 * @return the scenarios in file order
	 */
	public Vector<TestScenario> getScenarios()
	{
		// Returns the vector itself, so changes made by a caller show up here too.
		return scenarios;
	}
}
