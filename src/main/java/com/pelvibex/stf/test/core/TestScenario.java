/*
 * Parses one Scenario: Input children go into a list in file order, and Output children into a
 * table keyed by id. Each child is parsed by a TestArtifact on the shared cursor.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;

/**
 * A scenario of a flow test case: the messages sent, in order, and the messages expected, keyed
 * by id.
 */
public class TestScenario extends TestElement
{
	private Vector<TestArtifact> inputs = new Vector<TestArtifact>();
	/**
	 * A Hashtable, so an Output without an id throws NullPointerException on put, and a repeated
	 * id keeps only the later Output.
	 */
	private Hashtable<String, TestArtifact> expectedOutputs = new Hashtable<String, TestArtifact>();

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			if ( cursor.markCursor( "Scenario" ) )
			{
				while ( cursor.nextElement() )
				{
					String element = cursor.getLocalName();
					// Any other child element is rejected before an artifact is built.
					if ( !element.equals( "Input" ) && !element.equals( "Output" ) )
						throwException( "Found unsupported element " + element + " in Scenario" );
					TestArtifact artifact = new TestArtifact();
					artifact.populate( cursor );
					// The element name was captured before populate moved the cursor, so it still
					// tells Input from Output here.
					if ( element.equals( "Input" ) )
						inputs.add( artifact );
					else
						expectedOutputs.put( artifact.getId(), artifact );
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
	 * @return the messages to send, in file order
	 */
	public Vector<TestArtifact> getInputs()
	{
		return inputs;
	}

	/**
	 * @return the expected messages keyed by id
	 */
	public Hashtable<String, TestArtifact> getExpectedOutputs()
	{
		return expectedOutputs;
	}
}
