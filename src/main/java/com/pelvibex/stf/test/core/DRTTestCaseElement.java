package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.io.File;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;

import junit.framework.Assert;

/**
 * This class encapsulates the configuration parameter for a DRT testcase of
 * a regression test suite
 */
public class DRTTestCaseElement extends TestCaseElement
{	
	private String propertyFilePath;
	private String testCaseClass;
	
	/**
	 * @exclude
	 */
	protected void populate(StaxParser cursor ) throws STFException
	{
		try
		{
			// When the cursor is not on a DRTTestCase element, nothing is read and no exception is
			// thrown; the fields stay null.
			if ( cursor.markCursor( "DRTTestCase" ) )
			{
				Hashtable attributes = cursor.getAttributes();
				setName( ( String ) attributes.get( "name" ) );
				setTestBaseDir( ( String ) attributes.get( "baseDir" ) );
				testCaseClass = ( String ) attributes.get( "testCaseClass" );
				
				// This throws JUnit's AssertionFailedError rather than STFException, so a missing
				// testCaseClass surfaces as a test failure.
				Assert.assertNotNull( "DRTTest case must specify TestCase Class ", testCaseClass);
								
				while ( cursor.nextElement() )
				{
					String element = cursor.getLocalName();
					if ( element.equalsIgnoreCase( "Property" ) )
					{
						Hashtable propertyAttributes = cursor.getAttributes();
						// If several Property elements appear, the last file attribute wins.
						propertyFilePath = ( String ) propertyAttributes.get( "file" );
					}
					else
					{
						throwException( "Found unsuppoerted element" + element + " in DRTTestCase " + testCaseName );
					}
				}
				cursor.resetCursor();
			}
		}
		catch ( XMLStreamException e )
		{
			throwException( "Failed to parse the TestSpecification file", e );
		}
	}
	
	/**
	 * Method to obtain the absolute path of the properties file 
	 * @return absolute path of the properties file
	 */
	public String getPropertyFilePath()
	{
		// With no Property element this yields the base dir followed by "null", e.g. "base/null".
		return getTestBaseDir()+File.separator+propertyFilePath;
	}
	
	/**
	 * Method to obtain the fully qualified name of the test case class
	 * @return fully qualified name of the test case class
	 */
	public String getTestCaseClass()
	{
		return testCaseClass;
	}
}
