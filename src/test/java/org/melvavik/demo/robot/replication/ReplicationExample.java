/*
 * Builds a sender group "robot" and a receiver group "mirror" that share one JMS connection and
 * destination, then pushes numbers through them end to end. main parses the arguments into
 * doubles, passes them to replicate with a fresh BundleContext from Hosts.start, and prints what
 * arrives. replicate registers the shared configs, builds both groups' lifecycle lists, and
 * registers a feed producer and a collecting consumer as services. It then starts both groups,
 * waits for them, sends the values and waits for as many events. Before returning the events it
 * stops both groups and unregisters everything it registered.
 */
package org.melvavik.demo.robot.replication;

import static org.melvavik.demo.robot.replication.lifecycle.ReplicationReceiverGroupLifecycleUtils.*;
import static org.melvavik.demo.robot.replication.lifecycle.ReplicationSenderGroupLifecycleUtils.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.event.Event;
import org.jflux.api.core.event.Header;
import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.DefaultConsumerNode;
import org.jflux.api.core.node.DefaultProducerNode;
import org.jflux.api.core.node.ProducerNode;
import org.jflux.api.core.util.DefaultNotifier;
import org.jflux.impl.services.rk.lifecycle.utils.ManagedServiceGroup;
import org.melvavik.demo.robot.replication.chain.NodeLinkLifecycleUtils;
import org.melvavik.demo.robot.replication.lifecycle.EventBufferUtils;
import org.melvavik.demo.robot.replication.lifecycle.ReplicationReceiverGroupLifecycleUtils;
import org.melvavik.demo.robot.replication.lifecycle.ReplicationSenderGroupLifecycleUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Replicates the numbers given on the command line from the sender group "robot" to the receiver
 * group "mirror" and prints each value that reaches the receiving consumer.
 */
public class ReplicationExample {
    public static void main(String[] args) throws Exception {
        List<Double> values = new ArrayList<>();
        for (String arg : args) {
            // Any argument that is not a number throws NumberFormatException here, before
            // Hosts.start runs; with no arguments the list is empty and replicate's final wait is
            // met at once.
            values.add(Double.valueOf(arg));
        }
        for (Event<Header<String, Long>, Double> event : replicate(Hosts.start(), values)) {
            System.out.println("received " + event.getData() + " of type " 
                    + event.getHeader().getEventType() + " from " 
                    + event.getHeader().getSourceReference());
        }
        // The host is stopped only after all events are printed, and System.exit then ends the
        // process with status 0.
        Hosts.stop();
        System.exit(0);
    }
    
    /** Feeds the values to the sender group and returns the events the receiver group delivers. */
    static List<Event<Header<String, Long>, Double>> replicate(
            BundleContext context, List<Double> values) throws Exception {
        // Wrapped in a new ArrayList because Arrays.asList is fixed-size and the feed and printer
        // registrations are added later; the connection and destination ids given here must match
        // the ids both groups' JMS configs ask for.
        List<ServiceRegistration> registrations = new ArrayList<>(Arrays.asList(
                Hosts.registerConnectionConfig(context, "exampleConnection"),
                Hosts.registerDestinationConfig(context, "exampleDestination", "exampleQueue"),
                Hosts.registerDoubleConfig(context),
                Hosts.registerEventListConfig(context)));
        
        // The sender and receiver name the same destination and connection, which is how "robot"
        // messages reach "mirror".
        List<Configuration<String>> sender = new ArrayList<>(
                ReplicationSenderGroupLifecycleUtils.getJMSLifecycleConfigs(
                        "robot", "exampleDestination", "exampleConnection"));
        sender.addAll(getReplicationSenderLifecycleConfigs("robot"));
        // The buffer handles event type "position" and uses Double.class.toString() as its
        // serialization key, the same key the receiver's decoder link is given.
        sender.addAll(getReplicationBufferLifecycleConfigs(
                "robot", "position", Double.class.toString(), null, 100));
        sender.addAll(getCollectorLifecycleConfigs("robot", context, null, 0, 100, null));
        // Links the producer registered with feedId=feed to the node whose buffer-node property is
        // "position", so each value the feed notifies enters the sender's buffer.
        sender.add(NodeLinkLifecycleUtils.producerConsumerLinkLifecycleConfig("feedLink", null, 
                "feedId", "feed", null, EventBufferUtils.PROP_EVENT_BUFFER_NODE_ID, "position", null));
        
        List<Configuration<String>> receiver = new ArrayList<>(
                ReplicationReceiverGroupLifecycleUtils.getJMSLifecycleConfigs(
                        "mirror", "exampleDestination", "exampleConnection"));
        receiver.addAll(getReplicationReceiverLifecycleConfigs("mirror"));
        receiver.add(getReplicationDecoderLinkLifecycleConfig("mirror", "double", Double.class.toString()));
        // Routes events of type "position" to the consumer registered with consumerId=printer,
        // which is the printer node below.
        receiver.add(getReplicationRouteLinkLifecycleConfig(
                "mirror", "position", "position", "consumerId", "printer"));
        
        ProducerNode<Double> feed = new DefaultProducerNode<>(new DefaultNotifier<Double>());
        feed.start();
        // A CopyOnWriteArrayList because the pipeline adds events while Hosts.await keeps reading
        // the size.
        List<Event<Header<String, Long>, Double>> received = new CopyOnWriteArrayList<>();
        ConsumerNode<Event<Header<String, Long>, Double>> printer = 
                new DefaultConsumerNode<>(received::add);
        printer.start();
        registrations.add(Hosts.register(context, ProducerNode.class, "feedId", "feed", feed));
        registrations.add(Hosts.register(context, ConsumerNode.class, "consumerId", "printer", printer));
        
        // Both groups are started before either wait, so their services can come up together.
        ManagedServiceGroup senderGroup = Hosts.startGroup(context, "robot", sender);
        ManagedServiceGroup receiverGroup = Hosts.startGroup(context, "mirror", receiver);
        // Each wait is given the number of lifecycle configs in that group.
        Hosts.awaitGroup(context, "robot", sender.size());
        Hosts.awaitGroup(context, "mirror", receiver.size());
        // The values are sent only after both groups are up, because an event sent while the feed
        // link has no other end reaches no listener and is lost.
        for (Double value : values) {
            feed.getNotifier().notifyListeners(value);
        }
        // Uses >= so the wait ends once at least one event per sent value has arrived.
        Hosts.await(() -> received.size() >= values.size());
        
        // Groups are stopped before the configs and nodes they use are unregistered.
        senderGroup.stop();
        receiverGroup.stop();
        registrations.forEach(ServiceRegistration::unregister);
        return received;
    }
}
