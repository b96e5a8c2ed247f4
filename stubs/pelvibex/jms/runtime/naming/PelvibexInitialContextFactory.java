/*
 * Stand-in for the JNDI context factory of the bus's JMS peer servers (a client library that
 * cannot be had here). It hands on to ActiveMQ's JNDI, the JMS provider of the stand-in peers.
 */
package pelvibex.jms.runtime.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;

/**
 * A context on a peer server: an http:// provider URL becomes ActiveMQ's tcp://, "primaryQCF"
 * and "primaryTCF" are its connection factories, and destinations resolve as ActiveMQ's JNDI
 * resolves them ("queue.X" and "topic.X" properties, "dynamicQueues/X", "dynamicTopics/X").
 */
public class PelvibexInitialContextFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        Hashtable<Object, Object> activeMQEnvironment = new Hashtable<>(environment);
        Object url = environment.get(Context.PROVIDER_URL);
        if (url != null) {
            activeMQEnvironment.put(Context.PROVIDER_URL, url.toString().replaceFirst("^http://", "tcp://"));
        }
        activeMQEnvironment.put("connectionFactoryNames", "primaryQCF,primaryTCF");
        return new ActiveMQInitialContextFactory().getInitialContext(activeMQEnvironment);
    }
}
