/*
 * A JMS listener that is also a thread used as a wait handle: run blocks on a one-count latch, and
 * onMessage releases it after writing the message text. A caller starts the thread and joins it
 * for getTimeout milliseconds; if the thread is still alive when join returns, no message arrived
 * in time. Every message rewrites the same file, so only the last message's text remains.
 */
package com.pelvibex.stf.misc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.CountDownLatch;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * Writes the text of the messages of an output port to outputDir/fileName. Its thread lives
 * until the first message has been written, or until it is interrupted, so a caller can join it
 * with the port's timeout.
 */
public class OutputPortMessageListener extends Thread implements MessageListener, ExceptionListener
{
    private String fileName;
    private String outputDir;
    private long timeout;
    /**
     * Opened by the first message; later countDown calls have no effect.
     */
    private CountDownLatch received = new CountDownLatch(1);

    /**
     * @param fileName the name of the file written
     * @param outputDir the folder of the file, made when missing
     * @param timeout how long a caller waits for the message, in milliseconds
     */
    public OutputPortMessageListener(String fileName, String outputDir, long timeout)
    {
        this.fileName = fileName;
        this.outputDir = outputDir;
        this.timeout = timeout;
    }

    /**
     * @return how long a caller waits for the message, in milliseconds
     */
    public long getTimeout()
    {
        return timeout;
    }

    /**
     * Waits for the first message.
     */
    public void run()
    {
        try
        {
            // An interrupt ends the wait silently, so the thread finishes without a message having
            // been written.
            received.await();
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Writes the message's text to the output file and ends the thread.
     */
    public void onMessage(Message message)
    {
        try
        {
            new File(outputDir).mkdirs();
            try (Writer writer = new FileWriter(new File(outputDir, fileName)))
            {
                // FileWriter opens the file without append, so each message replaces the previous
                // text.
                writer.write(((TextMessage)message).getText());
            }
        }
        catch (IOException | JMSException e)
        {
            e.printStackTrace();
        }
        // Counted down even when writing failed, so a waiting caller is released either way.
        received.countDown();
    }

    /**
     * Reports a lost connection of the port's consumer.
     */
    public void onException(JMSException e)
    {
        // Only prints the error; it does not release the latch, so a waiting caller runs until its
        // timeout.
        System.out.println("Connection of the listener for " + fileName + " lost: " + e.getMessage());
    }
}
