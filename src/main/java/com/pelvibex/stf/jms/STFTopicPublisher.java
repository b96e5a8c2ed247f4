/*
 * Sends one text message to a JMS topic that it finds through a JNDI naming context. initialize
 * stores the topic name, connection factory name and provider URL, keeping the field defaults for
 * any null argument, and also stores the message text. On its first successful call, runTest
 * builds the naming context, connection, session and publisher, then sends the message; later
 * calls reuse them. cleanup closes the session and then the connection. publish runs this whole
 * sequence on a new instance, and connection errors reported through onException are printed.
 */
package com.pelvibex.stf.jms;

import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;

public class STFTopicPublisher implements ExceptionListener {
    /**
     * These defaults stay unless initialize gets non-null values; runTest uses topicName and tcf
     * as JNDI names to look up.
     */
    String topicName = "primaryTopic";
    String tcf = "primaryTCF";
    String url = "http://localhost:1867";

    private String m_message = null;
    /**
     * Becomes true only after the first full setup and send succeed; while it is false, every
     * runTest call repeats the whole setup.
     */
    private boolean m_initialised = false;
    private TopicSession ts = null;
    private TopicPublisher tp = null;
    private TopicConnection tc = null;

    /**
     * Works on a fresh publisher, so each call sets up and closes its own connection and leaves
     * this instance's state alone.
     */
    public void publish(String topicName,String tcf, String url, String message){
        STFTopicPublisher publisher = new STFTopicPublisher();
        publisher.initialize(topicName,tcf, url, message);
        publisher.runTest();
        publisher.cleanup();
    }

    public void initialize(String topicName,String tcf, String url, String message){
        // A null argument keeps the current value, so initialize(null, null, null, "hi") changes
        // only the message text.
        if(topicName !=null)
            this.topicName = topicName;

        if(tcf !=null)
            this.tcf=tcf;

        if(url !=null)
            this.url=url;
        
        // The message is stored even when null; runTest passes it unchanged to setText.
        m_message = message;

        // Runs after the defaults are applied, so the printout shows the values runTest will
        // really use.
        printConfiguration();
    }

    /**
     * Publishes the configured message; the first call sets up the connection,
     * session and publisher, later calls reuse them.
     */
    public void runTest() {
        // Reuse path: exceptions here are printed and not thrown, and m_initialised stays true, so
        // the next call still skips setup.
        if(m_initialised){
            TextMessage textmsg1 = null;
            try {
                textmsg1 = ts.createTextMessage();
                textmsg1.setText(m_message);
                // Non-persistent, default priority, and the default time-to-live, which never
                // expires.
                tp.publish(textmsg1, DeliveryMode.NON_PERSISTENT, Message.
                        DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
            } catch (javax.jms.JMSException e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            Hashtable env = new Hashtable();

            // The environment holds anonymous credentials, the provider URL chosen in initialize
            // and the vendor naming factory class that resolves the names below.
            env.put(Context.SECURITY_PRINCIPAL, "anonymous");
            env.put(Context.SECURITY_CREDENTIALS, "anonymous");
            env.put(Context.PROVIDER_URL, this.url);
            env.put(Context.INITIAL_CONTEXT_FACTORY, "pelvibex.jms.runtime.naming.PelvibexInitialContextFactory");


            InitialContext ic = new InitialContext(env);
            TopicConnectionFactory topicConnectionFactory = (
                    TopicConnectionFactory) ic.lookup(tcf);
            Topic topic = (Topic) ic.lookup(this.topicName);

            tc = topicConnectionFactory.
                 createTopicConnection();
            // The listener is set before start, so connection errors raised after the connection
            // starts are printed by onException.
            tc.setExceptionListener(new STFTopicPublisher());
            tc.start();

            // The session is not transacted and acknowledges automatically, so publish needs no
            // commit.
            ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            tp = ts.createPublisher(topic);
            //send as a text message
            TextMessage textmsg1 = ts.createTextMessage();
            textmsg1.setText(m_message);
            tp.publish(textmsg1, DeliveryMode.NON_PERSISTENT, Message.
                    DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
            // Set only after the first publish succeeds; a failure anywhere above leaves it false,
            // so the next runTest redoes the full setup.
            m_initialised = true;
        } catch (Exception e) {e.printStackTrace();
        }
    }

    public void cleanup() {
        try {
            // The session closes before its connection. If runTest never created them, the
            // exception that results is caught below and printed, and nothing is thrown.
            ts.close();
            tc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printConfiguration() {
        System.out.println("Parameters used by the sample");
        System.out.println("***************************************** ");
        System.out.println("Topic Connection Factory::" + tcf );
        System.out.println("Provider Url::" + url );
        System.out.println("Topicname::" + topicName );
        System.out.println("*****************************************\n ");
    }

    /**
     * Prints only the exception message, not the stack trace.
     */
    public void onException(JMSException e) {
        String message = e.getMessage();
        System.out.println(message);
    }

}
