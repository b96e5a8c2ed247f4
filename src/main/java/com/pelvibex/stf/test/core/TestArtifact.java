/*
 * Reads one Input or Output element of a scenario: its port, message file, type and timeout
 * attributes, and its text. Text that is only whitespace becomes null, which marks the message as
 * living in messageFile.
 */
package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.STFException;
import com.pelvibex.stf.util.StaxParser;

import java.util.Hashtable;

import javax.xml.stream.XMLStreamException;

/**
 * A message of a scenario, sent to an input port or expected on an output port. Its body is the
 * element's text, or else the message file under the test case's base dir.
 */
public class TestArtifact extends TestElement
{
	/**
	 * The message type compared as XML.
	 */
	public static final String XML_MESSAGE = "xml";

	/**
	 * The wait for an output message, in milliseconds, when the element gives none.
	 */
	private static final long DEFAULT_TIMEOUT = 20000;

	private String id;
	private String componentName;
	private String portName;
	private String messageFile;
	private String messageType;
	private String content;
	/**
	 * Kept at 20000 ms unless the element gives a timeout attribute.
	 */
	private long timeout = DEFAULT_TIMEOUT;

	/**
	 * @exclude
	 */
	protected void populate( StaxParser cursor ) throws STFException
	{
		try
		{
			// The current element's own name is marked, so this always succeeds on a start tag,
			// whether the element is Input or Output.
			if ( cursor.markCursor( cursor.getLocalName() ) )
			{
				Hashtable attributes = cursor.getAttributes();
				id = ( String ) attributes.get( "id" );
				componentName = ( String ) attributes.get( "componentName" );
				portName = ( String ) attributes.get( "portName" );
				messageFile = ( String ) attributes.get( "messageFile" );
				messageType = ( String ) attributes.get( "messageType" );
				// Long.parseLong throws NumberFormatException for a non-numeric value, which is
				// not caught here; timeout='10000' gives 10000 ms.
				if ( attributes.get( "timeout" ) != null )
					timeout = Long.parseLong( ( String ) attributes.get( "timeout" ) );
				// getElementText leaves the reader on the element's end tag and lowers the depth.
				// The resetCursor below therefore finds depth below the mark, returns from
				// nextElement at once, and only pops the mark.
				content = cursor.getElementText();
				// For example, a self-closing <Input .../> yields "", and so getContent returns
				// null.
				if ( content.trim().length() == 0 )
					content = null;
				cursor.resetCursor();
			}
		}
		catch ( XMLStreamException e )
		{
			throwException( "Failed to parse the TestSpecification file", e );
		}
	}

	/**
	 * @return the id of the message, which names its output file
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @return the service instance of the port
	 */
	public String getComponentName()
	{
		return componentName;
	}

	/**
	 * @return the name of the port
	 */
	public String getPortName()
	{
		return portName;
	}

	/**
	 * @return the message file, relative to the test case's base dir
	 */
	public String getMessageFile()
	{
		return messageFile;
	}

	/**
	 * @return the message type, such as "xml"
	 */
	public String getMessageType()
	{
		return messageType;
	}

	/**
	 * @return the inline message body, or null when the message is in a file
	 */
	public String getContent()
	{
		return content;
	}

	/**
	 * @return the wait for an output message, in milliseconds
	 */
	public long getTimeout()
	{
		return timeout;
	}
}
