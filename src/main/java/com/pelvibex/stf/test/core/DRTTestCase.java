package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.ServerStatusController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Object of this class to be used when user wishes to write testcase using java
 * for DRT nodes(FPS).
 * 
 */
public class DRTTestCase extends STFTestCase {
	/**
	 * System property which points to location where DRT nodes's log file is
	 * copied to.
	 */
	public static final String DRTTest_Logs = "DRTTEST_Logs";
	
	
    /**
     * Set only by the constructors that take a config; setUp reads it to find the properties file.
     */
    protected DRTTestCaseElement  drtTestCaseConfig;
	/**
	 * Properties object containing the properties set for this testcase.
	 */
	protected Properties	testCaseProperties;

	private String			testCaseClassPath;
	/**
	 * ServerStatusController reference which can be used for DRT Testcased
	 * wishes to validate the status of nodes..
	 */
	protected ServerStatusController serverStatusController;

	/**
	 * Constructor.
	 * 
	 * @param testCaseName
	 *            Name of the give testcase.
	 */
	public DRTTestCase( String testCaseName )
	{
		super( testCaseName );
	}

	/**
	 * Constructor.
	 * 
	 * @param testCaseConfig
	 *            TestCaseElement Object referring to DRTTestCaseElement which
	 *            parsed configuration xml for this testcase.
	 */
	public DRTTestCase( TestCaseElement testCaseConfig )
	{
		super( testCaseConfig );
		// The cast accepts a DRTTestCaseElement or a subclass such as RMITestCaseElement; any
		// other TestCaseElement throws ClassCastException here.
		this.drtTestCaseConfig   = ( DRTTestCaseElement ) testCaseConfig;
		testCaseClassPath = this.drtTestCaseConfig.getTestCaseClass();
	}

	/**
	 * Constructor.
	 * 
	 * @param testCaseConfig
	 *            TestCaseElement Object referring to DRTTestCaseElement which
	 *            parsed configuration xml for this testcase.
	 * @param serverStatusController
	 *            ServerStatusController reference to the controller which can be
	 *            used to check the status of FPS Nodes.
	 */
	public DRTTestCase( TestCaseElement testCaseConfig, ServerStatusController serverStatusController )
	{
		super( testCaseConfig );
		this.drtTestCaseConfig   = ( DRTTestCaseElement ) testCaseConfig;
		
		testCaseClassPath = this.drtTestCaseConfig.getTestCaseClass();

		this.serverStatusController = serverStatusController;
	}

	/**
	 * @exclude
	 */
	public String getTestCaseClassPath()
	{
		return testCaseClassPath;
	}

	/**
	 * @exclude
	 */
	@Override
	protected void setUp()throws Exception
	{
		// Properties are loaded before every test run, so an unreadable file fails the test in
		// setUp rather than at first use. A test case built by name only has no properties file
		// and gets no properties.
		testCaseProperties = drtTestCaseConfig == null ? new Properties() : loadPropertiesFile();
	}


	// load properties for the test case
	private Properties loadPropertiesFile()
	{
		Properties properties = null;
        File propFile = null;
		try
		{
			properties = new Properties();
			propFile = new File( this.drtTestCaseConfig.getPropertyFilePath() );
            // The path is the base dir joined to the Property element's file attribute, e.g.
            // "suite/t1" and "t.properties" give "suite/t1/t.properties" where the separator is
            // '/'.
            try ( FileInputStream in = new FileInputStream( propFile ) )
            {
                properties.load( in );
            }
		}
		catch ( IOException ioe )
		{
			// Any IOException, not only a missing file, is reported with this message and fails
			// the test.
			fail( "DRTTestCase " + this.testCaseConfig.getName() + " properties file " + propFile.getAbsolutePath() + " doesnot exists." );
		}
		return properties;
	}
}
