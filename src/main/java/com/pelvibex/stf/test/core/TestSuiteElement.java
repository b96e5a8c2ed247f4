/*
 * Parses one TestSuite: its name and enterpriseServer attributes, the Server references it uses,
 * and its test cases. Each test case is built as the subclass its element name selects. Children
 * are parsed one after another on the shared cursor, and test cases keep their file order.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;
import com.pelvibex.stf.util.StringHashtable;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A test suite: the servers it runs on and its test cases in file order.
 */
public class TestSuiteElement extends TestElement
{
	private String name;
	private String enterpriseServer;
	/**
	 * Filled from TCServerElement names, which are never null because TCServerElement rejects a
	 * missing name.
	 */
	private StringHashtable servers = new StringHashtable();
	/**
	 * A LinkedHashMap, so cases run in file order, and a repeated name replaces the value while
	 * keeping its first position.
	 */
	private Map<String, TestCaseElement> testCases = new LinkedHashMap<String, TestCaseElement>();

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			if ( cursor.markCursor( "TestSuite" ) )
			{
				Hashtable attributes = cursor.getAttributes();
				name = ( String ) attributes.get( "name" );
				enterpriseServer = ( String ) attributes.get( "enterpriseServer" );
				while ( cursor.nextElement() )
				{
					String element = cursor.getLocalName();
					if ( element.equals( "Server" ) )
					{
						TCServerElement server = new TCServerElement();
						server.populate( cursor );
						servers.put( server.getName(), server );
					}
					else
					{
						// The element name picks the subclass. For example, "RMITestCase" builds
						// an RMITestCaseElement, while any name other than the three listed gives
						// null.
						TestCaseElement testCase = element.equals( "FlowTestCase" ) ? new FlowTestCaseElement()
							: element.equals( "DRTTestCase" ) ? new DRTTestCaseElement()
							: element.equals( "RMITestCase" ) ? new RMITestCaseElement() : null;
						// throwException always throws, so the populate call below never runs on
						// null.
						if ( testCase == null )
							throwException( "Found unsupported element " + element + " in TestSuite " + name );
						testCase.populate( cursor );
						testCases.put( testCase.getName(), testCase );
					}
				}
				// Pops this suite's mark after its last child.
				cursor.resetCursor();
			}
		}
		catch ( XMLStreamException e )
		{
			throwException( "Failed to parse the TestSpecification file", e );
		}
	}

	/**
	 * @return the name of the test suite
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the servers of the suite keyed by name
	 */
	public StringHashtable getServers()
	{
		return servers;
	}

	/**
	 * @return the test cases keyed by name, in file order
	 */
	public Map<String, TestCaseElement> getTestCases()
	{
		return testCases;
	}

	/**
	 * @return the host of the enterprise server the suite runs against
	 */
	public String getEnterpriseServer()
	{
		return enterpriseServer;
	}

	/**
	 * @param enterpriseServer the host of the enterprise server the suite runs against
	 */
	public void setEnterpriseServer( String enterpriseServer )
	{
		this.enterpriseServer = enterpriseServer;
	}
}
