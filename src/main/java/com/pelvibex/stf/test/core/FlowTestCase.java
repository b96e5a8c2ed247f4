package com.pelvibex.stf.test.core;

import com.pelvibex.stf.framework.EventProcessHandle;
import com.pelvibex.stf.framework.ExecutionController;
import com.pelvibex.stf.framework.ServerStatusController;
import com.pelvibex.stf.misc.OutputPortMessageListener;
import com.pelvibex.stf.util.StringHashtable;

import pelvibex.tifosi.dmi.application.Application;
import pelvibex.tifosi.dmi.application.ServiceInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import junit.framework.ComparisonFailure;

import org.custommonkey.xmlunit.Diff;
import org.custommonkey.xmlunit.XMLTestCase;

/**
 * This class is responsible for executing a Flow Test Case &
 * validating the output messages with the expected messages
 */
public class FlowTestCase  extends STFTestCase{

    private EventProcessHandle processHandle;
    private String testOutputPath;
    private final static long TIMEOUT = 20000;
    private String testCasePath;
    private FlowTestCaseElement flowTestCaseConfig;
    private boolean applicationImported;

    /**
     * Keyed by "<id>.<messageType>", the same name each listener gets as its output file name;
     * runScenario finds listeners by this key.
     */
    private Map<String, OutputPortMessageListener> listenerMap = new HashMap<String, OutputPortMessageListener>();

    /** Constructor
     * @param name name of the current test case
     */
    public FlowTestCase(String name) {
        super(name);
    }

    /**
     * Constructor
     * @param testCaseConfig test case data populated from the test config file
     */
    public FlowTestCase(TestCaseElement testCaseConfig) {
        super(testCaseConfig);
        this.flowTestCaseConfig   = (FlowTestCaseElement)testCaseConfig;
    }

    /**
     * Method to obtain the test case data
     * @return test case data
     */
    public FlowTestCaseElement getFlowTestCaseConfig() {
        return flowTestCaseConfig ;
    }

    /**
     * Method to run all scenarios of a Flow test case and validate the results
     */
    protected void runTest() throws Exception
    {
        // Scenarios run in config order, with a 10 s pause after each; validation reads the
        // listeners' output files only after all scenarios have run.
        Vector scenarios = flowTestCaseConfig.getScenarios();
        System.out.println("Running FlowTestCase for"+flowTestCaseConfig.getAppGUID());
        for (int i = 0; i < scenarios.size(); i++)      {
            TestScenario scenario = (TestScenario) scenarios.get(i);
            runScenario(scenario);
             Thread.sleep(10000);
        }
        validate(flowTestCaseConfig);
    }

    /**
     * Method to import, start and listen for messages on specified output ports
     */
    protected void setUp() throws Exception {

        // Float.parseFloat throws NumberFormatException if the version is null or not numeric. The
        // application is started before listeners are attached.
        processHandle = new EventProcessHandle( flowTestCaseConfig.getAppGUID(), Float.parseFloat( flowTestCaseConfig.getAppVersion() ),  flowTestCaseConfig.getApplicationFilePath() );
        if(flowTestCaseConfig.getApplicationFilePath()!=null)
            applicationImported = processHandle.importApplication(flowTestCaseConfig.isOverWrite());
        processHandle.startApplication();
        testCasePath = flowTestCaseConfig.getTestCasepath();
        // testOutputPath must be set before addListeners, because each listener is created with
        // it.
        testOutputPath = flowTestCaseConfig.getOutputFile()!=null? flowTestCaseConfig.getOutputFile(): testCasePath+ File.separator+"output";
        Vector scenarios = flowTestCaseConfig.getScenarios();
        for(int i=0; i < scenarios.size(); i++){
            TestScenario scenario = (TestScenario) scenarios.get(i);
            addListeners(scenario);
        }
        // Invoke Start up command on remote-Peer
        if(flowTestCaseConfig.getStartupCmd() != null){
            // The startup command runs once per distinct peer machine, not once per component
            // instance.
            String[] nodes=getPeerMachineAddress();
            ExecutionController remoteProxy = ExecutionController.getInstance();
            for(String node:nodes){
                remoteProxy.initStartUpOnRemote(node, flowTestCaseConfig.getStartupDir(), flowTestCaseConfig.getStartupCmd());
            }
        }
    }

    /**
     * Method to stop and purge the imported application
     */
    protected void tearDown() throws Exception {
        // Invoke Clean up command on remote-Peer
        if(flowTestCaseConfig.getCleanupCmd() != null){
            String[] nodes=getPeerMachineAddress();
            ExecutionController remoteProxy = ExecutionController.getInstance();
            for(String node:nodes){
                remoteProxy.initCleanUpOnRemote(node, flowTestCaseConfig.getCleanupDir(), flowTestCaseConfig.getCleanupCmd());
            }
        }
        // Remote cleanup runs before the application is killed; deletion follows only for an
        // application imported in setUp.
        processHandle.killApplication();
            if(applicationImported)
            processHandle.deleteApplication();
    }

    /**
     * Method to validate the received output messages with the expected values
     * @param testCase test case data
     * @throws IOException Unable to read input or expected output files
     */
    private void validate(FlowTestCaseElement testCase) throws IOException {
        File outputDir = new File(testOutputPath);
        Vector scenarios = testCase.getScenarios();
        for (int i = 0; i < scenarios.size(); i++) {
            TestScenario scenario = (TestScenario) scenarios.get(i);
            Hashtable expectedOutputs = scenario.getExpectedOutputs();
            Enumeration outputKeys = expectedOutputs.keys();
            while (outputKeys.hasMoreElements()) {
                // The id is read from the artifact and then used as the lookup key, so each table
                // key must equal its artifact's id.
                String key = ((TestArtifact)expectedOutputs.get(outputKeys.nextElement())).getId();
                TestArtifact expectedOutput = (TestArtifact)expectedOutputs.get(key);
                if (expectedOutput.getContent() == null) {
                    // Received output is read from outputDir/<id>.<messageType>, e.g. id "out1"
                    // with type "T" gives "out1.T".
                    compare(new File(testCasePath, expectedOutput.getMessageFile()), new File(outputDir, key + "." + expectedOutput.getMessageType()), expectedOutput.getMessageType());
                }else {
                    // Inline expected content is always compared as text, whatever the message
                    // type.
                    compare(expectedOutput.getContent(), new File(outputDir, key + "." + expectedOutput.getMessageType()) );
                }
            }
        }
    }

    /**
     * Method to compare the expected output message with the received message
     * @param expectedOutput File contaiting the expected output
     * @param output File containing the received output
     * @param messageType Type of the received output message
     * @throws IOException
     */
    private void compare(File expectedOutput, File output, String messageType) throws IOException{
        // A missing file means the listener never wrote output for this port.
        if (!output.exists())
            throw new AssertionError("!!!! THE OUTPUT FILE OF THE FLOWTEST WAS NOT CREATED, POSSIBLY DUE TO OUTPUT NOT RECEIVED AT THE REQUIRED PORT !!!");
        if (messageType.equals(TestArtifact.XML_MESSAGE)){
            // XMLTestCase is abstract, so an empty anonymous subclass is needed to call
            // compareXML.
            XMLTestCase xmlTestCase = new XMLTestCase(){};
            try (FileReader expectedReader = new FileReader(expectedOutput); FileReader outputReader = new FileReader(output)) {
                Diff diff = xmlTestCase.compareXML(expectedReader,outputReader);
                // similar() accepts differences XMLUnit treats as recoverable, which identical()
                // would reject.
                if (!diff.similar())
                    throw new ComparisonFailure("TestResultValidation Failed: ",  "Expected Output file: " + expectedOutput.getCanonicalPath(), "Output file: " + output.getCanonicalPath());
            }
            catch (Exception e){
                if(e.getMessage() != null){
                    e.printStackTrace();
                }
                throw new AssertionError("Failed to compare test results: " + this.getName());
            }
        }
        else {
            String expectedOutputMessage = getFileAsString(expectedOutput);
            String outputMessage = getFileAsString(output);
            String exop=removeesc(expectedOutputMessage);
            String op=removeesc(outputMessage);
            // Carriage returns are stripped from both sides first, so CRLF and LF line endings
            // compare equal.
            if (!exop.equals(op))
                throw new ComparisonFailure("TestResultValidation Failed: ", "Expected Output: \n" + exop, "Output: \n" + op);
        }

    }

    private String removeesc(String exM) {
        // This removes every '\r' character, not only those at line ends.
        return exM.replaceAll("\r","");

        }

    private String getFileAsString( File output )
                throws IOException
        {
        // Bytes are decoded with the platform default charset.
        return new String( getBytesFromFile( output ) );
    }

    private byte[] getBytesFromFile( File file )
                throws IOException
        {
                InputStream is = new FileInputStream( file );

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead=0;
        // read may return fewer bytes than requested, so it loops until the array is full or the
        // stream ends with -1.
        while (offset < bytes.length
                        && ( numRead = is.read( bytes, offset, bytes.length-offset ) ) >= 0 )
        {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if( offset < bytes.length )
        {
            throw new IOException( "Could not completely read file " + file.getName() );
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * @param expectedOutput
     * @param output
     * @throws java.io.IOException
     */
    private void compare(String expectedOutput, File output) throws IOException{
        String outputMessage = getFileAsString(output);
        String expM=removeesc(expectedOutput);
        String opM=removeesc(outputMessage);
        if (!opM.equals(expM))
            throw new ComparisonFailure("TestResultValidation Failed: ", "Expected Output: \n" + expM, "Output : \n" + opM);

    }

    /**
     * Method to register output port message listeners for the expected outputs
     * @param scenario test scenario data
     * @throws Exception
     */
    private void addListeners( TestScenario scenario ) throws Exception {
        Hashtable expectedOutputs= scenario.getExpectedOutputs();
        int numberOfOutPorts=expectedOutputs.size();
        Enumeration outputKeys = expectedOutputs.keys();
        OutputPortMessageListener[] outputMessageListener = new OutputPortMessageListener[numberOfOutPorts];
        // The listener array is sized to the table, and i follows enumeration order.
        for(int i=0;outputKeys.hasMoreElements();i++){
            String key = (String)outputKeys.nextElement();
            TestArtifact output = (TestArtifact)expectedOutputs.get(key);

            // Each listener thread is started and registered in setUp, before runScenario sends
            // any input, so output sent right after the input is caught.
            outputMessageListener[i]= new OutputPortMessageListener(output.getId() + "." + output.getMessageType(), testOutputPath, output.getTimeout());
            outputMessageListener[i].start();
            processHandle.addListener(output.getComponentName(), output.getPortName(), outputMessageListener[i]);
            // Two outputs with the same id and type share one key; the later listener replaces the
            // earlier one in the map.
            listenerMap.put(output.getId() + "." + output.getMessageType(), outputMessageListener[i]);
        }
    }

    /**
     * Method to deliver input message to the corresponding input port and wait for the output message at the output ports
     * @param scenario test scenario data
     * @throws Exception
     */
    private void runScenario( TestScenario scenario ) throws Exception {
        Iterator inputs = scenario.getInputs().iterator();
        Hashtable expectedOutputs = scenario.getExpectedOutputs();
        Enumeration outputKeys = expectedOutputs.keys();
        while (inputs.hasNext()) {
            TestArtifact input = (TestArtifact)inputs.next();
            if (input.getContent() == null) {
                processHandle.sendMessage(input.getComponentName(), input.getPortName(), new File(testCasePath, input.getMessageFile()));
            }  else {
                processHandle.sendMessage(input.getComponentName(), input.getPortName(), input.getContent());
            }
        }
        // Listeners are awaited one after another, each up to its own timeout, so a scenario can
        // wait for the sum of all timeouts.
        for(int i=0;outputKeys.hasMoreElements();i++){
            String key = (String)outputKeys.nextElement();
            TestArtifact output = (TestArtifact)expectedOutputs.get(key);
            OutputPortMessageListener listener = listenerMap.get(output.getId() + "." + output.getMessageType());
            listener.join(listener.getTimeout());
            // A listener still alive after its timeout is interrupted and given 1 s more to
            // finish.
            if (listener.isAlive()){
                System.out.println("Message Not Received for all components");
                listener.interrupt();
                listener.join(1000);
            }
        }
    }

    /**
     * Helper method to obtain the machine addresses of the peers running the component instances
     * @return  Array containing the address of the peer nodes
     * @throws Exception
     */
    private String[] getPeerMachineAddress() throws Exception{
        String instanceName[];
        ArrayList<String> peerMachineAddresses = new ArrayList<String>();
        ServerStatusController ssController = ServerStatusController.getInstance();
        StringHashtable serverElemList=ssController.getCurrentSuiteElement().getServers();
        Application application = rtlClient.getPelvibexApplicationController().getApplication(flowTestCaseConfig.getAppGUID(), Float.parseFloat(flowTestCaseConfig.getAppVersion()));
        // Obtain Instance names
        if (flowTestCaseConfig.getInstanceName()==null)
            instanceName=flowTestCaseConfig.getInstanceNames();
        else{
            instanceName= new String[1];
            instanceName[0]= flowTestCaseConfig.getInstanceName();
        }
        // Obtain Instances of component and Fps Address on which it runs
        for(String instance:instanceName){
            ServiceInstance serviceInstance=application.getServiceInstance(instance);
            String peername = null;
            // All nodes are scanned, so the last node found in the suite's server list is used;
            // peername stays null when none match.
            for(String node: serviceInstance.getNodes()){
                for(Object server:serverElemList.keySet() ){
                    if(node.equals(server)){
                        peername=node;
                        break;
                    }
                }
            }
            String peerUrl= rtlClient.getPelvibexFPSManager().getConnectURLForFPS(peername);
            // Duplicates are skipped, so each machine gets the remote command once; a null address
            // can be added once.
            if(!peerMachineAddresses.contains(getMachineAddress(peerUrl))){
                peerMachineAddresses.add(getMachineAddress(peerUrl));
            }
        }
        return peerMachineAddresses.toArray(new String[0]);
    }

    private String getMachineAddress(String url ){
        if(url ==null){
            return null;
        }
        int protocolEnd=url.indexOf("//");
        int addBegin,addEnd;
        if(protocolEnd==-1){
            addBegin=0;
        }else{
            addBegin=protocolEnd+2;
        } 
        addEnd=url.indexOf (':', addBegin);
        if(addEnd==-1){
            addEnd=url.length();
        }
        return url.substring( addBegin, addEnd );
    }

}
