/*
 * A Properties object holding the harness settings. It can be filled from a properties file
 * through load(File) or by setProperty.
 */
package com.pelvibex.stf.test.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The harness settings: "TestEnvironment" and "TestSpecification" name the XML files to read and
 * "PELVIBEX_HOME" the home folder of the servers.
 */
public class TestEnvironmentConfig extends Properties
{
	/**
	 * Loads the settings from a properties file.
	 * @param file the properties file
	 * @throws IOException if the file cannot be read
	 */
	public void load( File file ) throws IOException
	{
		// try-with-resources closes the stream even when Properties.load throws.
		try ( InputStream in = new FileInputStream( file ) )
		{
			load( in );
		}
	}
}
