package com.pelvibex.stf.test.core;

import com.pelvibex.stf.remote.RMIClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Object of this class to be used when user wishes to write testcase using java
 * for DRT nodes(FPS).
 * 
 */
	public class RMITestCase extends DRTTestCase {

	/**
	 * Set only by the config constructor; the cast here requires an RMITestCaseElement, which is
	 * narrower than the parent's cast.
	 */
	protected RMITestCaseElement  rmiTestCaseConfig;
	/**
	 * Properties object containing the properties set for this testcase.
	 */
	protected Properties	testCaseProperties;

	/**
	 * This hides DRTTestCase's private field of the same name; both hold the same value, because
	 * the parent's constructor calls the overridden getTestCaseClass.
	 */
	private String			testCaseClassPath;
	
	
	/**
	 * RMIClient reference which can be used for RMI Testcased
	 * wishes to talk to FPS..
	 */
	protected  RMIClient rmiClient = RMIClient.getInstance();


	/**
	 * Constructor.
	 * 
	 * @param testCaseName
	 *            Name of the give testcase.
	 */
	public RMITestCase( String testCaseName )
	{
		super( testCaseName );
	}

	/**
	 * Constructor.
	 * 
	 * @param testCaseConfig
	 *            TestCaseElement Object referring to RMITestCaseElement which
	 *            parsed configuration xml for this testcase.
	 */
	public RMITestCase( TestCaseElement testCaseConfig )
	{
		super( testCaseConfig );
		this.rmiTestCaseConfig   = ( RMITestCaseElement ) testCaseConfig;
		
		testCaseClassPath = this.rmiTestCaseConfig.getTestCaseClass();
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
	protected void setUp()throws Exception
	{
		// This fills the testCaseProperties declared here, which hides DRTTestCase's field; code
		// that reads the field through a DRTTestCase reference sees the parent's field, and that
		// field stays null. A test case built by name only has no properties file and gets no
		// properties.
		testCaseProperties = rmiTestCaseConfig == null ? new Properties() : loadPropertiesFile();
	}


	// load properties for the test case
	private Properties loadPropertiesFile()
	{
		Properties properties = null;
        File propFile = null;
		try
		{
			properties = new Properties();
			// The path comes from RMITestCaseElement's own override, built from its own fields.
			propFile = new File( this.rmiTestCaseConfig.getPropertyFilePath() );
            try ( FileInputStream in = new FileInputStream( propFile ) )
            {
                properties.load( in );
            }
		}
		catch ( IOException ioe )
		{
			fail( "RMITestCase " + this.testCaseConfig.getName() + " properties file " + propFile.getAbsolutePath() + " doesnot exists." );
		}
		return properties;
	}
}
