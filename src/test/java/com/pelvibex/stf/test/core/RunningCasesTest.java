/*
 * Runs DRT cases and flow-output validation the way the harness does and checks the results.
 * runDrt parses a one-case specification, wraps the case in an STFTestSuite and runs it with a
 * JUnit 3 TestResult, with an STFXMLTestListener writing the XML report that it returns. validate
 * reaches FlowTestCase's private validate method by reflection, after filling in the private path
 * fields that method relies on. SampleDrt supplies one passing and one deliberately failing test
 * method, so the report counts can be checked exactly.
 */
package com.pelvibex.stf.test.core;

import static org.junit.Assert.*;

import com.pelvibex.stf.framework.STFXMLTestListener;
import com.pelvibex.stf.framework.ServerStatusController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import junit.framework.TestResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunningCasesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A DRT test case class as a user writes one. */
    public static class SampleDrt extends DRTTestCase {
        /**
         * The assertions below expect serverStatusController and testCaseProperties to be filled
         * in when the suite builds this class for each test method.
         */
        public SampleDrt(TestCaseElement config, ServerStatusController controller) {
            super(config, controller);
        }

        public void testReadsProperty() {
            assertNotNull(serverStatusController);
            assertEquals("42", testCaseProperties.getProperty("answer"));
        }

        /**
         * The property value is included in the failure message so the report can be checked for
         * "deliberate 42".
         */
        public void testFails() {
            fail("deliberate " + testCaseProperties.getProperty("answer"));
        }
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private TestCaseElement testCase(String xml) throws Exception {
        TestSpecification specification = new TestSpecification();
        specification.initializeTestSpec(write("spec.xml",
            "<TestSpecification><TestSuite name='S'>" + xml + "</TestSuite></TestSpecification>").getPath());
        // The specification holds a single case, so its first test case is the one just written.
        return specification.getTestSuites().get("S").getTestCases().values().iterator().next();
    }

    /** Runs a DRT case as the harness does and returns its XML report. */
    private String runDrt(String propertyFile) throws Exception {
        // baseDir is the temporary root, so the Property file resolves there. getName gives
        // SampleDrt's binary name, including the $ of the nested class.
        DRTTestCase drt = new DRTTestCase(testCase("<DRTTestCase name='d1' baseDir='" + folder.getRoot()
            + "' testCaseClass='" + SampleDrt.class.getName() + "'><Property file='" + propertyFile + "'/></DRTTestCase>"));
        // The suite name is the class path plus "-" plus the case name, and the report file is
        // named TEST-<suite name>.xml.
        STFTestSuite suite = new STFTestSuite(drt.getTestCaseClassPath() + "-" + drt.getName(), null);
        suite.addTestSuite(drt, ServerStatusController.getInstance());
        TestResult result = new TestResult();
        STFXMLTestListener listener = new STFXMLTestListener();
        assertTrue(listener.setFile(folder.getRoot() + "/reports/TEST-" + suite.getName(), "", ".xml"));
        // The listener is started before the run and registered on the result. The counts are
        // copied afterwards, and only then does endTestSuite write the report.
        listener.startTestSuite(suite);
        result.addListener(listener);
        suite.run(result);
        listener.setErrors(result.errorCount());
        listener.setFailures(result.failureCount());
        listener.setRuns(result.runCount());
        listener.endTestSuite();
        return new String(Files.readAllBytes(new File(folder.getRoot(), "reports/TEST-" + suite.getName() + ".xml").toPath()), "UTF-8");
    }

    @Test
    public void drtCaseRunsEachTestMethodIntoItsReport() throws Exception {
        write("d1.properties", "answer=42\n");
        String report = runDrt("d1.properties");
        // Two test methods ran, with one failure (testFails) and no errors.
        assertTrue(report, report.contains("tests=\"2\" failures=\"1\" errors=\"0\""));
        assertTrue(report.contains("name=\"testReadsProperty\""));
        assertTrue(report.contains("<failure message=\"deliberate 42\""));
    }

    @Test
    public void missingPropertiesFileFailsTheCase() throws Exception {
        String report = runDrt("absent.properties");
        // Without a properties file, both methods fail, and the message carries the full absolute
        // path.
        assertTrue(report, report.contains("tests=\"2\" failures=\"2\""));
        assertTrue(report.contains("DRTTestCase d1 properties file " + new File(folder.getRoot(), "absent.properties") + " doesnot exists."));
    }

    @Test
    public void casesBuiltByNameSetUpWithoutProperties() throws Exception {
        // Cases built from a method name alone set up with empty properties instead of failing.
        DRTTestCase drt = new DRTTestCase("testX");
        drt.setUp();
        assertTrue(drt.testCaseProperties.isEmpty());
        RMITestCase rmi = new RMITestCase("testX");
        rmi.setUp();
        assertTrue(rmi.testCaseProperties.isEmpty());
    }

    /** Validates one expected output against the received text; null when it passes. */
    private Throwable validate(String type, String expected, String inline, String received) throws Exception {
        // A fresh base folder per call keeps the expected and received files of separate calls
        // apart.
        File base = folder.newFolder();
        // With no inline text, the expected output is read from the file "expected" in the base
        // folder; otherwise the inline text is the expectation.
        String artifact = "<Output id='o' componentName='C' portName='P' messageType='" + type + "'"
            + (inline == null ? " messageFile='expected'/>" : ">" + inline + "</Output>");
        FlowTestCaseElement config = (FlowTestCaseElement) testCase("<FlowTestCase name='f' baseDir='" + base
            + "' outputFile='" + base + "/out'><Scenario>" + artifact + "</Scenario></FlowTestCase>");
        if (expected != null)
            Files.write(new File(base, "expected").toPath(), expected.getBytes("UTF-8"));
        if (received != null) {
            new File(base, "out").mkdir();
            // The received output is placed at out/<id>.<type>, here out/o.xml or out/o.txt.
            Files.write(new File(base, "out/o." + type).toPath(), received.getBytes("UTF-8"));
        }
        FlowTestCase flow = new FlowTestCase(config);
        // validate relies on these two private fields, so they are set from outputFile and baseDir
        // as the harness would set them.
        for (String name : new String[] {"testOutputPath", "testCasePath"}) {
            Field field = FlowTestCase.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(flow, name.equals("testOutputPath") ? config.getOutputFile() : config.getTestCasepath());
        }
        Method validate = FlowTestCase.class.getDeclaredMethod("validate", FlowTestCaseElement.class);
        validate.setAccessible(true);
        try {
            validate.invoke(flow, config);
            return null;
        } catch (InvocationTargetException e) {
            // The exception is unwrapped so callers see validate's own AssertionError rather than
            // the reflection wrapper.
            return e.getCause();
        }
    }

    @Test
    public void flowOutputsAreValidated() throws Exception {
        // XML comparison ignores attribute order, but a different child element fails.
        assertNull(validate("xml", "<a x='1' y='2'><b/></a>", null, "<a y=\"2\" x=\"1\"><b/></a>"));
        assertTrue(validate("xml", "<a><b/></a>", null, "<a><c/></a>") instanceof AssertionError);
        // Text comparison treats CRLF and LF line endings as equal.
        assertNull(validate("txt", "line1\nline2", null, "line1\r\nline2"));
        assertTrue(validate("txt", "one", null, "two") instanceof AssertionError);
        assertNull(validate("xml", null, "inline", "inline"));
        assertTrue(validate("txt", null, "inline", "other") instanceof AssertionError);
        // A missing received file fails with a message saying the output file was not created.
        assertTrue(validate("txt", "one", null, null).getMessage().contains("OUTPUT FILE OF THE FLOWTEST WAS NOT CREATED"));
    }
}
