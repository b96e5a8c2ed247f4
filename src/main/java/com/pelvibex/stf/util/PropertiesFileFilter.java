/*
 * Accepts only entries named tests.properties, in any letter case.
 */
package com.pelvibex.stf.util;

import java.io.File;
import java.io.FileFilter;

public class PropertiesFileFilter implements FileFilter {
	@Override
	public boolean accept(File pathname) {
		// Only the name is checked, so a directory with that name also passes.
		if(pathname.getName().equalsIgnoreCase("tests.properties"))
			return true;
		return false;
	}
}
