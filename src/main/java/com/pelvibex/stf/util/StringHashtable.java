package com.pelvibex.stf.util;

import java.util.Hashtable;

/**
 * A table keyed by name; callers cast the values to the element type they stored.
 */
public class StringHashtable extends Hashtable<String, Object> {
}
