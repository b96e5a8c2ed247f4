package com.pelvibex.stf.framework;

import com.pelvibex.stf.misc.OutputPortMessageListener;
import com.pelvibex.stf.remote.RTLClient;

import pelvibex.tifosi.dmi.application.Application;
import pelvibex.tifosi.dmi.application.ApplicationParser;
import pelvibex.tifosi.dmi.application.PortInstance;
import pelvibex.tifosi.dmi.application.ServiceInstance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * Handle for importing, running and exchanging messages with an event
 * process on the server.
 */
public class EventProcessHandle
{
    /**
     * The guid of the application to be imported.
     */
    private String applicationGuid;

    /**
     * The version number to be used for the application being imported.
     */
    private float versionNumber;

    /**
     * The fully qualified path of the application file ( zipped or unzipped
     * both are supported ).
     */
    private String applicationFilePath;

    /**
     * The <code>Application</code> instance corresponding to the application
     * imported by this <code>EventProcessHandle</code>.
     */
    private Application application;

    /**
     * This method initializes a <code>EventProcessHandle</code> instance for
     * a given application. If the application is already imported into the
     * server, this method fetches it and initializes the handle of it. Else the
     * application handle is initialized to null.
     */
    public EventProcessHandle(String applicationGuid, float versionNumber,
                              String applicationFilePath) throws Exception
    {
        this.applicationGuid = applicationGuid;
        this.versionNumber  = versionNumber;
        this.appVersion = versionNumber;
        this.applicationFilePath = applicationFilePath;
        
        // Any failure to fetch the application leaves it null, which importApplication treats as
        // not yet imported.
        try
        {
            this.application = RTLClient.getInstance().
                                getPelvibexApplicationController().getApplication(applicationGuid, versionNumber);
        }
        catch(Exception e)
        {
            this.application = null;
        }
    }

    /**
     * This method imports the application from the location specified by the
     * "applicationFilePath" in constructor to the server. If the "overwrite"
     * flag is set, the application is overwritten, if it already exists on the
     * server. Else the import of application is aborted.
     */
    public boolean importApplication(boolean overwriteFlag) throws Exception
    {
        // Without overwrite, an application already fetched or imported makes this return false,
        // and the server is left untouched.
        if(!overwriteFlag)
        {
            if(this.application != null)
                return false;
        }

        File file = new File(this.applicationFilePath);

        // A directory is read as an unzipped application with the "development" label; any other
        // path is read as a single application file.
        if(file.isDirectory())
        {
            this.application = ApplicationParser.readApplication(file, "development", true);
            rtlClient.getPelvibexApplicationController().saveApplication(this.application);
        }
        else
        {
            this.application = ApplicationParser.readApplication(new File(this.applicationFilePath));
            rtlClient.getPelvibexApplicationController().saveApplication(this.application);
        }
        return true;
    }

    /**
     * This method starts the application and its services and then waits
     * for 20 seconds.
     */
    public void startApplication() throws Exception
    {
        rtlClient.getPelvibexApplicationController().prepareLaunch(this.applicationGuid, this.versionNumber);
        rtlClient.getPelvibexApplicationController().launchApplication(this.applicationGuid, this.versionNumber);
        rtlClient.getPelvibexApplicationController().startAllServices(this.applicationGuid, this.appVersion);

        // This is a fixed wait, so callers always block the full 20 seconds, even if the services
        // come up sooner.
        Thread.sleep(20000);
    }

    /**
     * This method binds the <code>OutputPortMessageListener</code> to the given
     * destination on the application.
     */
    public void addListener(String componentName, String portName, OutputPortMessageListener messageListener) throws Exception
    {
        // The application must be non-null, either found by the constructor or imported first;
        // otherwise this throws NullPointerException.
        ServiceInstance serviceInstance = this.application.getServiceInstance(componentName);
        PortInstance portInstance = serviceInstance.getPortInstance(portName);
        try
        {
            String fpsName = rtlClient.getPelvibexApplicationController().getCurrentStateOfService(this.applicationGuid, this.appVersion, componentName).getServiceNodeName();
            String destination;
            // The port's own destination wins. Otherwise the name is guid, component and port
            // joined by "__", e.g. "APP", "C1", "OUT" gives "APP__C1__OUT".
            if(portInstance.isSpecifiedDestinationUsed())
                destination = portInstance.getDestination();
            else
                destination = this.applicationGuid + "__"  + componentName + "__" + portName;

            // Only type 1 is treated as a topic here; every other value is consumed as a queue.
            if(1 == portInstance.getDestinationType())
                createSubscriber( destination, this.applicationGuid, componentName, fpsName, messageListener);
            else
                createSubscriberonQueue( destination, this.applicationGuid, componentName, fpsName, messageListener);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * This method sends the message onto the destination of the given
     * input port. The body of the message is read from the file "msgFile".
     */
    public void sendMessage(String componentName, String portName, File msgFile) throws Exception
    {
        String message = getMessageAsString(msgFile);
        sendMessage(componentName, portName, message);
    }

    /**
     * This method sends the message onto the destination of the given
     * input port. The body of the message is spcified by the msgString.
     */
    public void sendMessage(String componentName, String portName, String msgString) throws Exception
    {
        ServiceInstance serviceInstance = this.application.getServiceInstance(componentName);
        PortInstance portInstance = serviceInstance.getPortInstance(portName);
        try
        {
            String destination;
            // Unlike the listener path, the default name here includes appVersion. With 2.5f,
            // "APP", "C1", "IN" gives "APP__2.5__C1__IN".
            if(portInstance.isSpecifiedDestinationUsed())
                destination = portInstance.getDestination();
            else
                destination = this.applicationGuid + "__" + this.appVersion + "__" + componentName + "__" + portName;

            String fpsName = rtlClient.getPelvibexApplicationController().getCurrentStateOfService(this.applicationGuid, this.appVersion, componentName).getServiceNodeName();

            // Only type 0 is treated as a queue here; every other value is published to a topic.
            if(0 == portInstance.getDestinationType())
                sendMessageOnQueue(destination, fpsName, msgString);
            else
                sendMessageOnTopic(destination, fpsName, msgString);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * This method sends the message onto the given queue.
     * The body of the message is specified by the msgString.
     */
    private void sendMessageOnQueue(String fullyQualifiedInputPortName, String fpsNodeName, String msgString) throws Exception
    {
        Vector backupURLVector = null;
        InitialContext ic = null;
        // This is the JNDI name of the queue connection factory on the peer server that hosts the
        // service.
        String qcf = "primaryQCF";

        try
        {
            String primaryUrlString = rtlClient.getPelvibexFPSManager().getConnectURLForFPS(fpsNodeName);
            backupURLVector = rtlClient.getPelvibexFPSManager().getBackupURLsForFPS(fpsNodeName);

            Hashtable env = new Hashtable();
            env.put(Context.PROVIDER_URL, primaryUrlString);
            env.put(Context.INITIAL_CONTEXT_FACTORY, PEER_INITIAL_CONTEXT_FACTORY);

            // The backup property is set only when the server reports a non-empty list of backup
            // URLs.
            String backupURLString = getBackupUrls(backupURLVector);
            if(backupURLString!=null)
                env.put("BackupConnectURLs", backupURLString);
            ic = new InitialContext(env);

            QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) ic.lookup(qcf);
            Queue queue = (Queue) ic.lookup(fullyQualifiedInputPortName);
            QueueConnection qc = queueConnectionFactory.createQueueConnection();
            qc.start();

            QueueSession qs = qc.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = qs.createSender(queue);
            TextMessage txtMsg = qs.createTextMessage();
            txtMsg.setText(msgString);

            // The message is persistent, at the default priority, and never expires.
            sender.send(txtMsg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
            qs.close();
            qc.close();
            ic.close();
        }

        catch (Exception ex)
        {
            throw ex;
        }
    }


    /**
     * This method sends the message onto the topic specified by the
     * componentName:portName.The body of the message is read from the file
     * "msgFile".
     */
    public void sendMessageOnTopic(String componentName, String portName, File msgFile) throws Exception
    {
        String message = getMessageAsString(msgFile);
        ServiceInstance serviceInstance = this.application.getServiceInstance(componentName);
        PortInstance portInstance = serviceInstance.getPortInstance(portName);

        try
        {
            String fpsName = rtlClient.getPelvibexApplicationController().getCurrentStateOfService(this.applicationGuid, this.appVersion, componentName).getServiceNodeName();

            // The topic name is always guid, component and port joined by "__". The port's
            // specified destination and the version are not used here.
            String topicName = this.applicationGuid + "__" + componentName + "__" + portName;

            Vector backupURLVector = null;
            InitialContext ic = null;
            String tcf = "primaryTCF";

            String primaryUrlString = rtlClient.getPelvibexFPSManager().getConnectURLForFPS(fpsName);
            backupURLVector = rtlClient.getPelvibexFPSManager().getBackupURLsForFPS(fpsName);

            Hashtable env = new Hashtable();
            env.put(Context.PROVIDER_URL, primaryUrlString);
            env.put(Context.INITIAL_CONTEXT_FACTORY, PEER_INITIAL_CONTEXT_FACTORY);

            String backupURLString = getBackupUrls(backupURLVector);
            if(backupURLString!=null)
                env.put("BackupConnectURLs", backupURLString);

            ic = new InitialContext(env);
            TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) ic.lookup(tcf);
            Topic topic = (Topic) ic.lookup(topicName);
            TopicConnection qc = topicConnectionFactory.createTopicConnection();
            qc.start();

            TopicSession qs = qc.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
            TopicPublisher sender = qs.createPublisher(topic);
            TextMessage txtMsg = qs.createTextMessage();
            txtMsg.setText(message);

            // The message is persistent, at the default priority, and never expires.
            sender.send(txtMsg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
            qs.close();
            qc.close();
            ic.close();
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }


    /**
     * This method sends the message onto the given topic on the given peer
     * server. The body of the message is spcified by the msgString.
     */
    public void sendMessageOnTopic(String destination, String fpsNodeName, String msgString) throws Exception
    {
        // Connection setup matches the queue sender, but it looks up "primaryTCF" and a topic by
        // the given destination name.
        try
        {
            Vector backupURLVector = null;
            InitialContext ic = null;
            String tcf = "primaryTCF";

            String primaryUrlString = rtlClient.getPelvibexFPSManager().getConnectURLForFPS(fpsNodeName);
            backupURLVector = rtlClient.getPelvibexFPSManager().getBackupURLsForFPS(fpsNodeName);

            Hashtable env = new Hashtable();
            env.put(Context.PROVIDER_URL, primaryUrlString);
            env.put(Context.INITIAL_CONTEXT_FACTORY, PEER_INITIAL_CONTEXT_FACTORY);

            String backupURLString = getBackupUrls(backupURLVector);
            if(backupURLString!=null)
                env.put("BackupConnectURLs", backupURLString);

            ic = new InitialContext(env);
            TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) ic.lookup(tcf);
            Topic topic = (Topic) ic.lookup(destination);
            TopicConnection qc = topicConnectionFactory.createTopicConnection();
            qc.start();

            TopicSession qs = qc.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
            TopicPublisher sender = qs.createPublisher(topic);
            TextMessage txtMsg = qs.createTextMessage();

            txtMsg.setText(msgString);

            sender.send(txtMsg, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
            qs.close();
            qc.close();
            ic.close();
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }


    /**
     * Reads the whole file in chunks of up to 1024 bytes and decodes it at once with the platform
     * default charset. An empty file gives an empty string.
     */
    private String getMessageAsString(File file) throws IOException
    {
        String toReturn = new String();
        try (FileInputStream fis = new FileInputStream(file))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int bytesRead = -1;

            while((bytesRead = fis.read(buff)) != -1)
                bytes.write(buff, 0, bytesRead);
            toReturn = bytes.toString();
        }
        catch (IOException e)
        {
            throw e;
        }
        return toReturn;
    }

    /**
     * This method registers the given <code>OutputPortMessageListener</code> as a
     * subscriber on the given topic.
     */
    private void createSubscriber(String topicName, String applicationGUID, String componentName, String fpsName, OutputPortMessageListener messageListener) throws Exception
    {
        Vector backupURLVector = null;
        InitialContext ic = null;
        String tcf = "primaryTCF";

        try
        {
            String primaryUrlString = rtlClient.getPelvibexFPSManager().getConnectURLForFPS(fpsName);
            backupURLVector = rtlClient.getPelvibexFPSManager().getBackupURLsForFPS(fpsName);

            Hashtable env = new Hashtable();
            env.put(Context.PROVIDER_URL, primaryUrlString);
            env.put(Context.INITIAL_CONTEXT_FACTORY, PEER_INITIAL_CONTEXT_FACTORY);

            String backupURLString = getBackupUrls(backupURLVector);
            if(backupURLString!=null)
                env.put("BackupConnectURLs", backupURLString);

            ic = new InitialContext(env);
            TopicConnectionFactory topicConnectionFactory = (TopicConnectionFactory) ic.lookup(tcf);
            Topic topic = (Topic) ic.lookup(topicName);
            TopicConnection topicConnection = topicConnectionFactory.createTopicConnection();
            // The same listener receives connection-level exceptions as well as messages, and it
            // is registered before delivery starts.
            topicConnection.setExceptionListener(messageListener);
            topicConnection.start();

            TopicSession topicSession = topicConnection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
            // The connection and session stay open after return, so the listener keeps receiving
            // messages; nothing in this class closes them.
            TopicSubscriber topicSubscriber = topicSession.createSubscriber(topic);
            topicSubscriber.setMessageListener(messageListener);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * This method registers the given <code>OutputPortMessageListener</code> as a
     * consumer on the given queue.
     */
    private void createSubscriberonQueue(String queueName, String applicationGUID, String componentName, String fpsName, OutputPortMessageListener messageListener) throws Exception
    {
        Vector backupURLVector = null;
        InitialContext ic = null;
        String qcf = "primaryQCF";

        try
        {
            String primaryUrlString = rtlClient.getPelvibexFPSManager().getConnectURLForFPS(fpsName);
            backupURLVector = rtlClient.getPelvibexFPSManager().getBackupURLsForFPS(fpsName);

            Hashtable env = new Hashtable();
            env.put(Context.PROVIDER_URL, primaryUrlString);
            env.put(Context.INITIAL_CONTEXT_FACTORY, PEER_INITIAL_CONTEXT_FACTORY);

            String backupURLString = getBackupUrls(backupURLVector);
            if(backupURLString!=null)
                env.put("BackupConnectURLs", backupURLString);

            ic = new InitialContext(env);
            QueueConnectionFactory queueConnectionFactory = (QueueConnectionFactory) ic.lookup(qcf);
            Queue queue = (Queue) ic.lookup(queueName);
            QueueConnection queueConnection = queueConnectionFactory.createQueueConnection();
            // The same listener receives connection-level exceptions as well as messages, and it
            // is registered before delivery starts.
            queueConnection.setExceptionListener(messageListener);
            queueConnection.start();

            QueueSession queueSession = queueConnection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
            // The consumer's connection stays open after return, so queue messages keep reaching
            // the listener until the process ends.
            MessageConsumer queueReceiver = queueSession.createConsumer(queue);
            queueReceiver.setMessageListener(messageListener);
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    private String getBackupUrls(Vector urlsList)
    {
        // A null or empty list returns null, so callers leave out the "BackupConnectURLs"
        // property.
        if(urlsList != null && !(urlsList.isEmpty()))
        {
            String toReturn = "";
            for(int i=1; i<=urlsList.size();i++)
            {
                toReturn +=  (String) urlsList.get(i-1);
                if(i!= urlsList.size())
                    toReturn += ":";
            }
            return toReturn;
        }
        else
            return null;
    }

    /**
     * The shared instance of the rtl client.
     */
    private RTLClient rtlClient = RTLClient.getInstance();

    /**
     * The version used for starting services, service state queries, queue names and kill; the
     * constructor sets it to versionNumber.
     */
    private float appVersion = 1.0f;

    /**
     * initial context factory to be used for JNDI lookups on the peer server
     */
    private static final String PEER_INITIAL_CONTEXT_FACTORY = "pelvibex.jms.runtime.naming.PelvibexInitialContextFactory";
	
	/**
     * This method kills the application.
     */
    public void killApplication() throws Exception
    {
        rtlClient.getPelvibexApplicationController().killApplication(this.applicationGuid, this.appVersion);
    }

    /**
     * This method deletes the given application version from the server.
     */
    public void deleteApplication() throws Exception
    {
        rtlClient.getPelvibexApplicationController().deleteApplication(this.applicationGuid, this.versionNumber);
    }
}
