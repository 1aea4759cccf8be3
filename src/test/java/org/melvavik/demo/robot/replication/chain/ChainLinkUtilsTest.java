/*
 * Checks how a producer-to-consumer chain link behaves as either end is replaced or set to null.
 * The helpers make started nodes: producer wraps a DefaultNotifier, and consumer appends each
 * string it receives to the given list. The test swaps ends step by step, notifies after each step
 * and checks which strings each list holds.
 */
package org.melvavik.demo.robot.replication.chain;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.DefaultConsumerNode;
import org.jflux.api.core.node.DefaultProducerNode;
import org.jflux.api.core.node.ProducerNode;
import org.jflux.api.core.util.DefaultNotifier;
import org.junit.Test;

public class ChainLinkUtilsTest {
    /**
     * Static and package-visible because NodeLinkLifecycleUtilsTest builds its nodes with these
     * helpers.
     */
    static ProducerNode<String> producer() {
        ProducerNode<String> producer = 
                new DefaultProducerNode<String>(new DefaultNotifier<String>());
        producer.start();
        return producer;
    }
    
    static ConsumerNode<String> consumer(List<String> received) {
        ConsumerNode<String> consumer = new DefaultConsumerNode<String>(received::add);
        consumer.start();
        return consumer;
    }
    
    @Test
    public void linkFollowsReplacedNodesAndIdlesWhileOneIsNull() {
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        ProducerNode<String> producerA = producer(), producerB = producer();
        ChainLinkUtils.NodeChainLink<String, ProducerNode<String>, ConsumerNode<String>> link = 
                ChainLinkUtils.producerConsumerLink(producerA, consumer(first));
        producerA.getNotifier().notifyListeners("a1");
        
        link.setListeningNode(consumer(second));
        producerA.getNotifier().notifyListeners("a2");
        
        link.setNotifyingNode(producerB);
        // producerA no longer feeds the link, so a3 reaches no list, while b1 from the new
        // producer goes to second.
        producerA.getNotifier().notifyListeners("a3");
        producerB.getNotifier().notifyListeners("b1");
        
        // With no listening node, b2 is dropped; it never reaches second or the later third.
        link.setListeningNode(null);
        producerB.getNotifier().notifyListeners("b2");
        
        List<String> third = new ArrayList<>();
        // Clearing the notifying node detaches producerB, so b3 stays out of third even though a
        // listener is set again.
        link.setNotifyingNode(null);
        link.setListeningNode(consumer(third));
        producerB.getNotifier().notifyListeners("b3");
        
        assertEquals(Arrays.asList("a1"), first);
        assertEquals(Arrays.asList("a2", "b1"), second);
        assertEquals(Collections.emptyList(), third);
    }
}
