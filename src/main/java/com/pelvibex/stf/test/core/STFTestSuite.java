/*
 * Builds the JUnit suites the harness runs. addTestSuite loads a DRT test case's class by
 * reflection and adds one instance per test method.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.ServerStatusController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * A JUnit test suite of the harness, named after a test suite or a DRT test case.
 */
public class STFTestSuite extends TestSuite
{
	/**
	 * @param name the name of the suite, which also names its report
	 * @param peerServerNames the names of the suite's peer servers
	 */
	public STFTestSuite( String name, List peerServerNames )
	{
		super( name );
	}

	/**
	 * Adds one test for each public no-argument test method of the DRT or RMI test case's own
	 * class. Each test is built with its (TestCaseElement, ServerStatusController) constructor, or
	 * else its (TestCaseElement) one, and named after its method. A class that cannot be loaded or
	 * built is added as a failing test.
	 * @param drtTestCase the test case built from the configuration
	 * @param serverStatusController the controller handed to the tests
	 */
	public void addTestSuite( TestCase drtTestCase, ServerStatusController serverStatusController )
	{
		// The cast sits outside the try, so a TestCase that is not a DRTTestCase throws
		// ClassCastException to the caller instead of becoming a warning test.
		DRTTestCase testCase = ( DRTTestCase ) drtTestCase;
		try
		{
			// Passing true runs the class's static initializers on load, and the context class
			// loader is used so classes visible only to the running thread are found.
			Class testClass = Class.forName( testCase.getTestCaseClassPath(), true, Thread.currentThread().getContextClassLoader() );
			for ( Method method : testClass.getMethods() )
			{
				// getMethods also returns inherited public methods, so superclass test methods
				// qualify too. For example, testA() is kept, while testB(int) and a static testC()
				// are skipped.
				if ( !method.getName().startsWith( "test" ) || method.getParameterCount() != 0 || Modifier.isStatic( method.getModifiers() ) )
					continue;
				TestCase test;
				try
				{
					// The two-argument constructor is tried first, and only a missing one
					// (NoSuchMethodException) falls back to the single-argument form; any other
					// construction failure goes to the outer catch.
					Constructor constructor = testClass.getConstructor( TestCaseElement.class, ServerStatusController.class );
					test = ( TestCase ) constructor.newInstance( testCase.drtTestCaseConfig, serverStatusController );
				}
				catch ( NoSuchMethodException e )
				{
					test = ( TestCase ) testClass.getConstructor( TestCaseElement.class ).newInstance( testCase.drtTestCaseConfig );
				}
				// A fresh instance is created per method, and the name chosen here is the method
				// that JUnit's runTest invokes.
				test.setName( method.getName() );
				addTest( test );
			}
		}
		catch ( Exception e )
		{
			// TestSuite.warning makes a test that fails with this message; tests added before the
			// failure stay in the suite.
			addTest( warning( "Cannot build the tests of " + testCase.getTestCaseClassPath() + ": " + e ) );
		}
	}
}
