/*
 * Checks a chain link that runs as a lifecycle in a managed service group and finds its ends by
 * service property. The producer is found under producerId=n1 and the consumer under
 * consumerId=n1. The test confirms events flow, that the link moves to a replacement consumer, and
 * that it stops forwarding once the group stops.
 */
package org.melvavik.demo.robot.replication.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.ProducerNode;
import org.jflux.impl.services.rk.lifecycle.utils.ManagedServiceGroup;
import org.junit.Test;
import org.melvavik.demo.robot.replication.Hosts;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class NodeLinkLifecycleUtilsTest {
    @Test
    public void managedLinkFormsFollowsAReplacedNodeAndDetachesOnStop() throws Exception {
        BundleContext context = Hosts.start();
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        ProducerNode<String> producer = ChainLinkUtilsTest.producer();
        // The group starts before either node is registered, so the link can form only after both
        // matching services appear.
        ManagedServiceGroup group = Hosts.startGroup(context, "nodeLinkGroup", Arrays.asList(
                NodeLinkLifecycleUtils.producerConsumerLinkLifecycleConfig("link", null, 
                        "producerId", "n1", null, "consumerId", "n1", null)));
        Hosts.register(context, ProducerNode.class, "producerId", "n1", producer);
        ServiceRegistration firstReg = Hosts.register(context, ConsumerNode.class, "consumerId", "n1", 
                ChainLinkUtilsTest.consumer(first));
        // A ping is sent on each poll, because pings sent before the link forms have no listener
        // and are lost.
        assertTrue(Hosts.await(() -> {
            producer.getNotifier().notifyListeners("ping");
            return !first.isEmpty();
        }));
        
        // The replacement is registered before the first consumer is unregistered, and first is
        // cleared so the zero-size check counts only pings sent after the swap.
        Hosts.register(context, ConsumerNode.class, "consumerId", "n1", ChainLinkUtilsTest.consumer(second));
        firstReg.unregister();
        first.clear();
        assertTrue(Hosts.await(() -> {
            producer.getNotifier().notifyListeners("ping");
            return !second.isEmpty();
        }));
        assertEquals(0, first.size());
        
        // After the group stops, a synchronous notify reaches no consumer, so second stays empty.
        group.stop();
        second.clear();
        producer.getNotifier().notifyListeners("after stop");
        assertEquals(0, second.size());
    }
}
