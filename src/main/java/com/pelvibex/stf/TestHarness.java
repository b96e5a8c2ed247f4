/*
 * Contract for a test harness whose execute may throw STFException.
 */
package com.pelvibex.stf;

import com.pelvibex.stf.framework.STFException;

public interface TestHarness {
    public void execute()
    throws STFException;
}
