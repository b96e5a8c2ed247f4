/*
 * Parses the test specification file into its TestSuite elements, keeping them in file order. Each
 * TestSuite parses itself on the shared cursor. Any root or child element other than the expected
 * ones aborts with STFException.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * The test suites of the test specification file, in file order.
 */
public class TestSpecification extends TestElement
{
	/**
	 * A LinkedHashMap keeps insertion order. A repeated suite name replaces the value but keeps
	 * the first suite's position.
	 */
	private Map<String, TestSuiteElement> testSuites = new LinkedHashMap<String, TestSuiteElement>();

	/**
	 * Reads the test specification file.
	 * @param testSpecFile path of the file
	 * @throws STFException if the file cannot be read or is invalid
	 */
	public void initializeTestSpec( String testSpecFile ) throws STFException
	{
		populate( new StaxParser( testSpecFile ) );
	}

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			// The root element must be TestSpecification; the parser constructor has already moved
			// to it.
			if ( !cursor.markCursor( "TestSpecification" ) )
				throwException( "Invalid TestSpecification file. No TestSpecification element" );
			while ( cursor.nextElement() )
			{
				String element = cursor.getLocalName();
				if ( !element.equals( "TestSuite" ) )
					throwException( "Found unsupported element " + element + " in TestSpecification" );
				TestSuiteElement testSuite = new TestSuiteElement();
				testSuite.populate( cursor );
				// A suite without a name attribute is stored under the null key, which
				// LinkedHashMap allows.
				testSuites.put( testSuite.getName(), testSuite );
			}
			cursor.resetCursor();
		}
		catch ( XMLStreamException e )
		{
			throwException( "Failed to parse the TestSpecification file", e );
		}
	}

	/**
	 * @return the test suites keyed by name, in file order
	 */
	public Map<String, TestSuiteElement> getTestSuites()
	{
		return testSuites;
	}
}
