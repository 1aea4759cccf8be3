package org.melvavik.demo.robot.replication.chain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.ProducerNode;
import org.jflux.impl.services.rk.lifecycle.utils.ManagedServiceGroup;
import org.junit.Test;
import org.melvavik.demo.robot.replication.Hosts;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class NodeLinkLifecycleUtilsTest {
    static ServiceRegistration register(BundleContext context, Class<?> nodeClass, 
            String idKey, Object node) {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(idKey, "n1");
        return context.registerService(nodeClass.getName(), node, props);
    }
    
    @Test
    public void managedLinkFormsFollowsAReplacedNodeAndDetachesOnStop() throws Exception {
        BundleContext context = Hosts.start();
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        ProducerNode<String> producer = ChainLinkUtilsTest.producer();
        ManagedServiceGroup group = Hosts.startGroup(context, "nodeLinkGroup", Arrays.asList(
                NodeLinkLifecycleUtils.producerConsumerLinkLifecycleConfig("link", null, 
                        "producerId", "n1", null, "consumerId", "n1", null)));
        register(context, ProducerNode.class, "producerId", producer);
        ServiceRegistration firstReg = register(context, ConsumerNode.class, "consumerId", 
                ChainLinkUtilsTest.consumer(first));
        assertTrue(Hosts.await(() -> {
            producer.getNotifier().notifyListeners("ping");
            return !first.isEmpty();
        }));
        
        register(context, ConsumerNode.class, "consumerId", ChainLinkUtilsTest.consumer(second));
        firstReg.unregister();
        first.clear();
        assertTrue(Hosts.await(() -> {
            producer.getNotifier().notifyListeners("ping");
            return !second.isEmpty();
        }));
        assertEquals(0, first.size());
        
        group.stop();
        second.clear();
        producer.getNotifier().notifyListeners("after stop");
        assertEquals(0, second.size());
    }
}
