/*
 * Tests the sender-side lifecycle configs: event buffers that turn values into encoded
 * EventRecords, and a buffer that reads each value from a supplier. They also cover a collector
 * that gathers every buffer's records into one EventListRecord on a timer, and a node that sends
 * such a list to a JMS queue. Each test registers the configs it needs, starts a group, drives
 * buffers or nodes, and decodes the output with Hosts.decodeDouble or an Avro decoder.
 */
package org.melvavik.demo.robot.replication.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.melvavik.demo.robot.replication.Hosts.decodeDouble;
import static org.melvavik.demo.robot.replication.lifecycle.ReplicationSenderGroupLifecycleUtils.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.jms.BytesMessage;
import javax.jms.MessageConsumer;

import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.DefaultConsumerNode;
import org.jflux.avrogen.EventListRecord;
import org.jflux.avrogen.EventRecord;
import org.jflux.impl.encode.avro.AvroDecoder;
import org.jflux.impl.services.rk.lifecycle.utils.ManagedServiceGroup;
import org.jflux.impl.transport.jms.MessageUnpacker;
import org.junit.Test;
import org.melvavik.demo.robot.replication.Hosts;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ReplicationSenderGroupLifecycleUtilsTest {
    /**
     * The serialization config id; the buffer writes it into each record's
     * serializationMessageClass header.
     */
    static final String DOUBLE_CONFIG_ID = Double.class.toString();
    
    /**
     * Finds a buffer by its group id and buffer-node name; the raw EventBuffer type is returned
     * unchecked as EventBuffer<Double>.
     */
    static EventBufferUtils.EventBuffer<Double> buffer(BundleContext context, 
            String groupId, String bufferId) throws Exception {
        return Hosts.service(context, EventBufferUtils.EventBuffer.class, 
                "(&(serviceGroupId=" + groupId + ")(eventBufferNode=" + bufferId + "))");
    }
    
    @Test
    public void bufferHandsOutEncodedRecordsOnceWithItsProperties() throws Exception {
        BundleContext context = Hosts.start();
        ServiceRegistration config = Hosts.registerDoubleConfig(context);
        Properties props = new Properties();
        // These properties become service properties of the buffer, which is why it can be found
        // with (robot=r1).
        props.put("robot", "r1");
        ManagedServiceGroup group = Hosts.startGroup(context, "bufferGroup", 
                getReplicationBufferLifecycleConfigs("bufferGroup", "speed", DOUBLE_CONFIG_ID, props, 10));
        EventBufferUtils.EventBuffer<Double> buffer = Hosts.service(context, 
                EventBufferUtils.EventBuffer.class, "(&(robot=r1)(eventBufferNode=speed))");
        buffer.getListener().handleEvent(1.5);
        buffer.getListener().handleEvent(2.5);
        
        // Reading drains the buffer: two values give two records here, and the next read returns
        // none.
        List<EventRecord> records = buffer.getRecordValues().getValue();
        assertEquals(2, records.size());
        assertEquals("speed", records.get(0).getHeader().getEventType());
        // The source reference is the group id, not the robot property.
        assertEquals("bufferGroup", records.get(0).getHeader().getSourceReference());
        assertEquals(DOUBLE_CONFIG_ID, 
                records.get(0).getHeader().getHeaderProperties().get("serializationMessageClass"));
        // A delta of 0 demands exact equality after the encode and decode round trip.
        assertEquals(1.5, decodeDouble(records.get(0).getData()), 0);
        assertEquals(2.5, decodeDouble(records.get(1).getData()), 0);
        assertEquals(0, buffer.getRecordValues().getValue().size());
        group.stop();
        config.unregister();
    }
    
    @Test
    public void sourceBackedBufferPullsOneFreshValuePerRead() throws Exception {
        BundleContext context = Hosts.start();
        ServiceRegistration config = Hosts.registerDoubleConfig(context);
        AtomicInteger count = new AtomicInteger();
        ManagedServiceGroup group = Hosts.startGroup(context, "sourceGroup", 
                getAlternateReplicationBufferLifecycleConfigs("sourceGroup", "count", DOUBLE_CONFIG_ID, 
                        () -> (double) count.incrementAndGet()));
        EventBufferUtils.EventBuffer<Double> buffer = buffer(context, "sourceGroup", "count");
        
        for (double expected : new double[] {1, 2}) {
            List<EventRecord> records = buffer.getRecordValues().getValue();
            assertEquals(1, records.size());
            assertEquals(expected, decodeDouble(records.get(0).getData()), 0);
        }
        group.stop();
        config.unregister();
    }
    
    @Test
    public void timerTickSendsOneListOfAllBuffersRecords() throws Exception {
        BundleContext context = Hosts.start();
        ServiceRegistration config = Hosts.registerDoubleConfig(context);
        List<EventListRecord> sent = new CopyOnWriteArrayList<>();
        ConsumerNode<EventListRecord> senderNode = new DefaultConsumerNode<>(sent::add);
        senderNode.start();
        // A local consumer registered under the group-scoped remote-replication id, so the lists
        // the collector sends land in sent.
        ServiceRegistration sender = Hosts.register(context, ConsumerNode.class, 
                REMOTE_REPLICATION_NODE_ID, id("collectorGroup", REMOTE_REPLICATION_NODE_ID), senderNode);
        List<Configuration<String>> configs = new ArrayList<>();
        configs.addAll(getReplicationBufferLifecycleConfigs("collectorGroup", "a", DOUBLE_CONFIG_ID, null, 10));
        configs.addAll(getReplicationBufferLifecycleConfigs("collectorGroup", "b", DOUBLE_CONFIG_ID, null, 10));
        configs.addAll(getCollectorLifecycleConfigs("collectorGroup", context, null, 0, 500, null));
        ManagedServiceGroup group = Hosts.startGroup(context, "collectorGroup", configs);
        
        buffer(context, "collectorGroup", "a").getListener().handleEvent(1.0);
        buffer(context, "collectorGroup", "b").getListener().handleEvent(2.0);
        // A tick may send a list before both values are in, so the test waits for any list with
        // both records instead of taking the first one sent.
        assertTrue(Hosts.await(() -> sent.stream().anyMatch(list -> list.getData().size() == 2)));
        EventListRecord list = sent.stream().filter(l -> l.getData().size() == 2).findFirst().get();
        // Compared as sets, so the order of records within the list is not checked.
        assertEquals(Set.of("a", "b"), list.getData().stream()
                .map(record -> record.getHeader().getEventType()).collect(Collectors.toSet()));
        group.stop();
        config.unregister();
        sender.unregister();
    }
    
    @Test
    public void nodeSenderPutsEncodedListOnTheDestination() throws Exception {
        BundleContext context = Hosts.start();
        List<ServiceRegistration> configs = Arrays.asList(
                Hosts.registerEventListConfig(context),
                Hosts.registerConnectionConfig(context, "senderConnection"),
                Hosts.registerDestinationConfig(context, "senderDestination", "senderQueue"));
        List<Configuration<String>> lifecycles = new ArrayList<>(
                getJMSLifecycleConfigs("senderGroup", "senderDestination", "senderConnection"));
        lifecycles.addAll(getReplicationSenderLifecycleConfigs("senderGroup"));
        ManagedServiceGroup group = Hosts.startGroup(context, "senderGroup", lifecycles);
        ConsumerNode<EventListRecord> node = Hosts.service(context, ConsumerNode.class, 
                "(" + REMOTE_REPLICATION_NODE_ID + "=" + id("senderGroup", REMOTE_REPLICATION_NODE_ID) + ")");
        // The consumer reads senderQueue, the queue behind the senderDestination config the JMS
        // lifecycles name.
        MessageConsumer consumer = Hosts.openSession().createConsumer(Hosts.queue("senderQueue"));
        
        EventListRecord list = EventListRecord.newBuilder()
                .setHeader(Hosts.doubleRecord("list", 0).getHeader())
                .setData(Arrays.asList(Hosts.doubleRecord("x", 1), Hosts.doubleRecord("y", 2)))
                .build();
        node.getListener().handleEvent(list);
        // Waits up to 10000 ms for the message.
        BytesMessage message = (BytesMessage) consumer.receive(10000);
        // The list must survive the full round trip: node encode, JMS bytes, unpack and Avro
        // decode.
        assertEquals(list, AvroDecoder.buildSpecificBinaryDecoder(EventListRecord.class)
                .adapt(new MessageUnpacker().adapt(message)));
        consumer.close();
        group.stop();
        configs.forEach(ServiceRegistration::unregister);
    }
}
