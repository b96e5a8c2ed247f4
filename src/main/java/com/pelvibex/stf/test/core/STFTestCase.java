/*
 * A JUnit TestCase that also carries its parsed configuration and the shared RTL client. The
 * name-only constructor leaves testCaseConfig null. The other constructor takes the test name from
 * the configuration.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.remote.RTLClient;

import junit.framework.TestCase;

/**
 * Base of the harness's test cases: a JUnit test case with the configuration it was read from.
 */
public abstract class STFTestCase extends TestCase
{
	/**
	 * The configuration of this test case; null when built by name only.
	 */
	protected TestCaseElement testCaseConfig;

	/**
	 * The shared client of the enterprise server.
	 */
	protected RTLClient rtlClient = RTLClient.getInstance();

	/**
	 * @param testCaseName the name of the test, the method that runTest calls
	 */
	public STFTestCase( String testCaseName )
	{
		super( testCaseName );
	}

	/**
	 * @param testCaseConfig the configuration of the test case, which also gives its name
	 */
	public STFTestCase( TestCaseElement testCaseConfig )
	{
		// testCaseConfig must be non-null here, because its getName result becomes the JUnit name
		// before the field is set.
		super( testCaseConfig.getName() );
		this.testCaseConfig = testCaseConfig;
	}
}
