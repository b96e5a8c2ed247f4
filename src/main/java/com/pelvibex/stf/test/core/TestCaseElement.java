/*
 * The state shared by every kind of test case: a name, a base folder and an enterprise server URL.
 * Concrete subclasses implement populate. The setters let the harness change the folder and URL
 * after parsing.
 */
package com.pelvibex.stf.test.core;

/**
 * The configuration common to every test case of a test suite.
 */
public abstract class TestCaseElement extends TestElement
{
	/**
	 * Protected, so subclasses can assign it directly while populating.
	 */
	protected String testCaseName;
	private String testBaseDir;
	/**
	 * Stays null until setEnterpriseServerUrl is called; nothing in this class derives it.
	 */
	private String enterpriseServerUrl;

	/**
	 * @return the name of the test case
	 */
	public String getName()
	{
		return testCaseName;
	}

	/**
	 * @param name the name of the test case
	 */
	public void setName( String name )
	{
		testCaseName = name;
	}

	/**
	 * @return the folder holding the files of the test case
	 */
	public String getTestBaseDir()
	{
		return testBaseDir;
	}

	/**
	 * @param testBaseDir the folder holding the files of the test case
	 */
	public void setTestBaseDir( String testBaseDir )
	{
		this.testBaseDir = testBaseDir;
	}

	/**
	 * @return the RTL URL of the enterprise server the test case runs against
	 */
	public String getEnterpriseServerUrl()
	{
		return enterpriseServerUrl;
	}

	/**
	 * @param enterpriseServerUrl the RTL URL of the enterprise server the test case runs against
	 */
	public void setEnterpriseServerUrl( String enterpriseServerUrl )
	{
		this.enterpriseServerUrl = enterpriseServerUrl;
	}
}
