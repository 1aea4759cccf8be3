/*
 * Tests the receiver-side lifecycle configs. These cover a JMS receiver chained through a list
 * decoder to a routing decoder node, and decoder links that add a decoder for a serialization key
 * only while its config is registered. They also cover route links that send one event type to
 * whichever consumer currently matches. Services are found with filters built from id(groupId,
 * ...). Decoders and routes are attached either straight to the router or through lifecycle
 * configs, and each test stops its group at the end.
 */
package org.melvavik.demo.robot.replication.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.melvavik.demo.robot.replication.Hosts.doubleRecord;
import static org.melvavik.demo.robot.replication.lifecycle.ReplicationReceiverGroupLifecycleUtils.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.Session;

import org.jflux.api.core.Adapter;
import org.jflux.api.core.Listener;
import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.event.Event;
import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.DefaultConsumerNode;
import org.jflux.api.encode.EncodeRequest;
import org.jflux.avrogen.EventListRecord;
import org.jflux.impl.encode.avro.AvroEncoder;
import org.jflux.impl.services.rk.lifecycle.utils.ManagedServiceGroup;
import org.junit.Test;
import org.melvavik.demo.robot.replication.Hosts;
import org.melvavik.demo.robot.replication.RoutingDecoderNode;
import org.melvavik.demo.robot.replication.chain.ChainLinkUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ReplicationReceiverGroupLifecycleUtilsTest {
    /**
     * The decoder key; the sender buffers put this same string in the serializationMessageClass
     * header.
     */
    static final String DOUBLE_KEY = Double.class.toString();
    static final Adapter<ByteBuffer, Double> DOUBLE_DECODER = Hosts::decodeDouble;
    
    /**
     * Finds the group's router by its router-id property, whose value is the group-scoped id.
     */
    static RoutingDecoderNode router(BundleContext context, String groupId) throws Exception {
        return Hosts.service(context, RoutingDecoderNode.class, 
                "(" + REPLICATION_ROUTER_ID + "=" + id(groupId, REPLICATION_ROUTER_ID) + ")");
    }
    
    /** Collects the data of the events it is given. */
    static Listener<Event<?, Double>> collector(List<Double> values) {
        // The caller picks the list type: a CopyOnWriteArrayList where events come in from the
        // queue, and a plain ArrayList where the test calls the router on its own thread.
        return event -> values.add(event.getData());
    }
    
    @Test
    public void receiverSplitsAMessageIntoRecordsForTheRouter() throws Exception {
        BundleContext context = Hosts.start();
        List<ServiceRegistration> configs = Arrays.asList(
                Hosts.registerConnectionConfig(context, "receiverConnection"),
                Hosts.registerDestinationConfig(context, "receiverDestination", "receiverQueue"));
        List<Configuration<String>> lifecycles = new ArrayList<>(
                getJMSLifecycleConfigs("receiverGroup", "receiverDestination", "receiverConnection"));
        lifecycles.addAll(getReplicationReceiverLifecycleConfigs("receiverGroup"));
        ManagedServiceGroup group = Hosts.startGroup(context, "receiverGroup", lifecycles);
        // Fetches the receiver-to-decoder and decoder-to-router chain links by their group-scoped
        // nodeLinkId, so the message is sent only after both links are found.
        for (String link : new String[] {RECEIVER_LIST_DECODER_LINK_ID, LIST_DECODER_ROUTER_LINK_ID}) {
            Hosts.service(context, ChainLinkUtils.NodeChainLink.class, 
                    "(nodeLinkId=" + id("receiverGroup", link) + ")");
        }
        RoutingDecoderNode router = router(context, "receiverGroup");
        List<Double> values = new CopyOnWriteArrayList<>();
        // The decoder and both routes are attached through constructors, with no lifecycle, and x
        // and y collect into one list.
        new RoutingDecoderNode.DecoderLink(router, DOUBLE_KEY, DOUBLE_DECODER);
        new RoutingDecoderNode.EventRouteLink(router, "x", collector(values));
        new RoutingDecoderNode.EventRouteLink(router, "y", collector(values));
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes one EventListRecord that holds a double record of type x with value 1 and one of
        // type y with value 2, under the header of a "list" record.
        new AvroEncoder(EventListRecord.class, EventListRecord.SCHEMA$, false).adapt(new EncodeRequest(
                EventListRecord.newBuilder()
                        .setHeader(doubleRecord("list", 0).getHeader())
                        .setData(Arrays.asList(doubleRecord("x", 1), doubleRecord("y", 2)))
                        .build(), out));
        // Sends the bytes on receiverQueue, the queue behind the receiverDestination config the
        // JMS lifecycles name.
        Session session = Hosts.openSession();
        BytesMessage message = session.createBytesMessage();
        message.writeBytes(out.toByteArray());
        session.createProducer(Hosts.queue("receiverQueue")).send(message);
        
        assertTrue(Hosts.await(() -> values.size() == 2));
        // Checking against [1.0, 2.0] also shows the records are routed in the order they sit in
        // the list.
        assertEquals(Arrays.asList(1.0, 2.0), values);
        group.stop();
        configs.forEach(ServiceRegistration::unregister);
    }
    
    @Test
    public void decoderLinkDecodesOnlyWhileItsConfigIsRegistered() throws Exception {
        BundleContext context = Hosts.start();
        List<Configuration<String>> lifecycles = new ArrayList<>(
                getReplicationReceiverLifecycleConfigs("decoderGroup"));
        lifecycles.add(getReplicationDecoderLinkLifecycleConfig("decoderGroup", "double", DOUBLE_KEY));
        ManagedServiceGroup group = Hosts.startGroup(context, "decoderGroup", lifecycles);
        RoutingDecoderNode router = router(context, "decoderGroup");
        List<Double> values = new ArrayList<>();
        new RoutingDecoderNode.EventRouteLink(router, "x", collector(values));
        
        // No config is registered yet, so the link has no decoder for the key and value 1 never
        // reaches the route.
        router.getListener().handleEvent(doubleRecord("x", 1));
        ServiceRegistration config = Hosts.registerDoubleConfig(context);
        // The link's id is the group-scoped id of LINK_DECODER_ID plus "/double", the link name
        // passed to the lifecycle config.
        String linkFilter = "(" + LINK_DECODER_ID + "=" + id("decoderGroup", LINK_DECODER_ID + "/double") + ")";
        // Looking the DecoderLink up after registering the config means the next event is sent
        // only once the link exists.
        Hosts.service(context, RoutingDecoderNode.DecoderLink.class, linkFilter);
        router.getListener().handleEvent(doubleRecord("x", 2));
        // Removing the config takes the decoder away again, so value 3 is dropped.
        config.unregister();
        router.getListener().handleEvent(doubleRecord("x", 3));
        config = Hosts.registerDoubleConfig(context);
        Hosts.service(context, RoutingDecoderNode.DecoderLink.class, linkFilter);
        router.getListener().handleEvent(doubleRecord("x", 4));
        
        assertEquals(Arrays.asList(2.0, 4.0), values);
        group.stop();
        config.unregister();
    }
    
    /**
     * Every consumer made here is registered as consumerId=speedConsumer, so the route link can
     * move from one to the next.
     */
    static ServiceRegistration registerConsumer(BundleContext context, List<Double> values) {
        ConsumerNode<Event<?, Double>> consumer = new DefaultConsumerNode<>(collector(values));
        consumer.start();
        return Hosts.register(context, ConsumerNode.class, "consumerId", "speedConsumer", consumer);
    }
    
    @Test
    public void routeLinkDeliversItsEventTypeToTheCurrentConsumer() throws Exception {
        BundleContext context = Hosts.start();
        List<Configuration<String>> lifecycles = new ArrayList<>(
                getReplicationReceiverLifecycleConfigs("routeGroup"));
        // The route link "speedLink" carries only events of type "speed" to the consumer
        // registered under consumerId=speedConsumer.
        lifecycles.add(getReplicationRouteLinkLifecycleConfig(
                "routeGroup", "speedLink", "speed", "consumerId", "speedConsumer"));
        ManagedServiceGroup group = Hosts.startGroup(context, "routeGroup", lifecycles);
        RoutingDecoderNode router = router(context, "routeGroup");
        new RoutingDecoderNode.DecoderLink(router, DOUBLE_KEY, DOUBLE_DECODER);
        List<Double> first = new ArrayList<>(), second = new ArrayList<>();
        ServiceRegistration firstConsumer = registerConsumer(context, first);
        String linkFilter = "(" + LINK_DECODER_ID + "=" + id("routeGroup", LINK_ROUTE_ID + "/speedLink") + ")";
        // The events are sent only after the route link is found.
        Hosts.service(context, RoutingDecoderNode.EventRouteLink.class, linkFilter);
        
        router.getListener().handleEvent(doubleRecord("speed", 1));
        // No route exists for "other", so value 2 reaches neither list.
        router.getListener().handleEvent(doubleRecord("other", 2));
        // The second consumer is registered before the first is removed, and value 3 then reaches
        // only second.
        ServiceRegistration secondConsumer = registerConsumer(context, second);
        firstConsumer.unregister();
        router.getListener().handleEvent(doubleRecord("speed", 3));
        
        assertEquals(Arrays.asList(1.0), first);
        assertEquals(Arrays.asList(3.0), second);
        group.stop();
        secondConsumer.unregister();
    }
}
