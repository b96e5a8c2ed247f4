package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.io.File;
import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;

import junit.framework.Assert;

/**
 * This class encapsulates the configuration parameter for an RMI testcase of
 * a regression test suite
 */
public class RMITestCaseElement extends DRTTestCaseElement
{	
	/**
	 * These fields hide DRTTestCaseElement's private ones, and the overrides below read only
	 * these, so this populate must set them.
	 */
	private String propertyFilePath;
	private String testCaseClass;
	
	/**
	 * @exclude
	 */
	protected void populate(StaxParser cursor ) throws STFException
	{
		try
		{
			// Only an RMITestCase element is read; on any other element the fields stay null and
			// no exception is thrown.
			if ( cursor.markCursor( "RMITestCase" ) )
			{
				Hashtable attributes = cursor.getAttributes();
				setName( ( String ) attributes.get( "name" ) );
				setTestBaseDir( ( String ) attributes.get( "baseDir" ) );
				testCaseClass = ( String ) attributes.get( "testCaseClass" );
				
				// This throws JUnit's AssertionFailedError rather than STFException when
				// testCaseClass is absent.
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
		// With no Property element this yields the base dir followed by "null".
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
