/*
 * A StAX cursor shared by all the populate methods while they parse one file. A depth counter and
 * a stack of marked depths confine each populate to its own element's children.
 */
package com.pelvibex.stf.util;

import com.pelvibex.stf.framework.STFException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A cursor over the elements of an XML file. Each element being populated marks itself with
 * markCursor; nextElement then walks the start elements inside the innermost mark, and
 * resetCursor moves past the marked element's end tag and drops the mark, so children that a
 * populate does not read never reach its parent.
 */
public class StaxParser
{
	private XMLStreamReader reader;

	/**
	 * The number of elements open at the cursor.
	 */
	private int depth;

	/**
	 * The depths of the marked elements, innermost on top.
	 */
	private Stack<Integer> marks = new Stack<Integer>();

	/**
	 * Reads the given file, leaving no file open, and moves to its root element.
	 * @param filePath path of the XML file
	 * @throws STFException if the file cannot be read
	 */
	public StaxParser( String filePath ) throws STFException
	{
		try
		{
			// The whole file is read into memory first, so no file handle stays open while
			// parsing.
			reader = XMLInputFactory.newInstance().createXMLStreamReader( new ByteArrayInputStream( Files.readAllBytes( Paths.get( filePath ) ) ) );
			// Moves to the root start element, leaving depth at 1.
			nextElement();
		}
		catch ( IOException | XMLStreamException e )
		{
			throw new STFException( "Unable to read the file " + filePath, e );
		}
	}

	/**
	 * Moves to the next start element inside the innermost mark, or the whole document when none.
	 * @return false at the marked element's end tag or the end of the document
	 * @throws XMLStreamException if the XML is malformed
	 */
	public boolean nextElement() throws XMLStreamException
	{
		// The loop runs while the cursor is still inside the marked element. For example, with
		// Server marked at depth 2, its Profile child raises depth to 3 and returns true. Later,
		// the Server end tag drops depth to 1, which is below 2, so the loop ends and returns
		// false. With no mark, the limit is 0 and the walk runs to the end of the document.
		int mark = marks.isEmpty() ? 0 : marks.peek();
		while ( depth >= mark && reader.hasNext() )
		{
			int event = reader.next();
			// Text, comment and other events are passed over; only start and end tags change the
			// depth.
			if ( event == XMLStreamConstants.START_ELEMENT )
			{
				depth++;
				return true;
			}
			if ( event == XMLStreamConstants.END_ELEMENT )
				depth--;
		}
		return false;
	}

	/**
	 * Marks the current element when its local name is the one given.
	 * @param name the expected local name
	 * @return true when the element was marked
	 * @throws XMLStreamException if the reader is in an invalid state
	 */
	public boolean markCursor( String name ) throws XMLStreamException
	{
		// Checking the event type first means a cursor on an end tag or on text is never marked.
		if ( reader.getEventType() != XMLStreamConstants.START_ELEMENT || !reader.getLocalName().equals( name ) )
			return false;
		// Records the depth of the marked element itself, which nextElement uses as its lower
		// bound.
		marks.push( depth );
		return true;
	}

	/**
	 * Moves past the end tag of the innermost marked element and drops its mark.
	 * @throws XMLStreamException if the XML is malformed
	 */
	public void resetCursor() throws XMLStreamException
	{
		// Only valid after a successful markCursor: with an empty stack, nextElement runs to the
		// document end and marks.pop throws EmptyStackException.
		while ( nextElement() )
		{
			// skips the children that were not read
		}
		marks.pop();
	}

	/**
	 * @return the attributes of the current element, keyed by local name
	 */
	public Hashtable<String, String> getAttributes()
	{
		Hashtable<String, String> attributes = new Hashtable<String, String>();
		// Keys are local names, so prefixes are dropped, and two attributes with the same local
		// name keep the later value.
		for ( int i = 0; i < reader.getAttributeCount(); i++ )
			attributes.put( reader.getAttributeLocalName( i ), reader.getAttributeValue( i ) );
		return attributes;
	}

	/**
	 * @return the local name of the current element
	 */
	public String getLocalName()
	{
		return reader.getLocalName();
	}

	/**
	 * Reads the text of the current element, which must have no child elements, and moves to its
	 * end tag.
	 * @return the text of the element
	 * @throws XMLStreamException if the element holds child elements
	 */
	public String getElementText() throws XMLStreamException
	{
		String text = reader.getElementText();
		// reader.getElementText consumed the end tag without passing through nextElement, so depth
		// is lowered here to match.
		depth--;
		return text;
	}
}
