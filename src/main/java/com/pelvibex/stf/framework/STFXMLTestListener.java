/*
 * Collects JUnit 3 listener events into one record per test and writes them all as a single XML
 * report at endTestSuite. setFile must be called first to open the output, and startTestSuite
 * before the tests run, because the suite time depends on it. The suite counts come from setRuns,
 * setFailures and setErrors, not from the records. Each callback changes the most recently started
 * record, so tests must run one after another.
 */
package com.pelvibex.stf.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import junit.framework.AssertionFailedError;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestListener;
import junit.framework.TestSuite;

/**
 * Writes the result of a test suite as a JUnit XML report: a testsuite element with the counts,
 * and one testcase element for each test with its failure or error.
 */
public class STFXMLTestListener implements TestListener {

    /**
     * One test of the suite and what went wrong with it.
     */
    private static class Record {
        String name;
        String className;
        /**
         * The start time is taken when startTest creates the record.
         */
        long start = System.currentTimeMillis();
        long time;
        /**
         * Either "error" or "failure", and used directly as the element name; null for a passing
         * test. A later problem on the same test replaces an earlier one.
         */
        String problem;
        Throwable cause;
    }

    private OutputStream out;
    private String suiteName;
    private long suiteStart;
    private int errors;
    private int failures;
    private int runs;
    private List<Record> records = new ArrayList<Record>();

    /**
     * Opens the report file base + header + extension, making its folders.
     * @return true if the file could be opened
     */
    public boolean setFile(String base, String header, String extension) {
        File file = new File(base + header + extension);
        // A bare file name has no parent folder, so there is nothing to make.
        if(file.getParentFile() != null)
            file.getParentFile().mkdirs();
        try {
            out = new FileOutputStream(file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the report of the given suite.
     */
    public void startTestSuite(TestSuite suite) {
        suiteName = suite.getName();
        suiteStart = System.currentTimeMillis();
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    public void setRuns(int runs) {
        this.runs = runs;
    }

    public void startTest(Test test) {
        Record record = new Record();
        // A TestCase is reported by its method name; any other Test is reported by its toString.
        record.name = test instanceof TestCase ? ((TestCase)test).getName() : test.toString();
        record.className = test.getClass().getName();
        records.add(record);
    }

    public void endTest(Test test) {
        // Treats the last record as the test that ended, so records must not be empty here.
        Record record = records.get(records.size() - 1);
        // Example: a start of 1000 ms and an end of 3500 ms give a time of 2500, written as "2.5".
        record.time = System.currentTimeMillis() - record.start;
    }

    public void addError(Test test, Throwable t) {
        addProblem("error", t);
    }

    public void addFailure(Test test, AssertionFailedError t) {
        addProblem("failure", t);
    }

    private void addProblem(String kind, Throwable t) {
        Record record = records.get(records.size() - 1);
        record.problem = kind;
        record.cause = t;
    }

    /**
     * Writes the report with the counts set and closes the file.
     */
    public void endTestSuite() {
        try {
            XMLStreamWriter writer =
                XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement("testsuite");
            writer.writeAttribute("name", suiteName);
            // The counts are written as they were set, or 0 when a setter was never called.
            writer.writeAttribute("tests", String.valueOf(runs));
            writer.writeAttribute("failures", String.valueOf(failures));
            writer.writeAttribute("errors", String.valueOf(errors));
            writer.writeAttribute("time", seconds(System.currentTimeMillis() - suiteStart));
            for(Record record : records) {
                writer.writeStartElement("testcase");
                writer.writeAttribute("classname", record.className);
                writer.writeAttribute("name", record.name);
                writer.writeAttribute("time", seconds(record.time));
                if(record.problem != null) {
                    writer.writeStartElement(record.problem);
                    // String.valueOf turns a null message into the text "null", because the
                    // attribute needs a string.
                    writer.writeAttribute("message", String.valueOf(record.cause.getMessage()));
                    writer.writeAttribute("type", record.cause.getClass().getName());
                    StringWriter trace = new StringWriter();
                    record.cause.printStackTrace(new PrintWriter(trace));
                    // The full stack trace becomes the element's text; the writer escapes
                    // characters that XML does not allow as text.
                    writer.writeCharacters(trace.toString());
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndDocument();
            // Closing an XMLStreamWriter does not close the stream under it, so out is closed
            // separately.
            writer.close();
            out.close();
        } catch (XMLStreamException | IOException e) {
            e.printStackTrace();
        }
    }

    private String seconds(long millis) {
        // Example: 1234 ms gives "1.234" and 500 ms gives "0.5".
        return String.valueOf(millis / 1000.0);
    }
}
