/*
 * Test helpers around one in-process Felix framework and one Qpid broker. start creates both on
 * its first call and returns the framework's bundle context on every call; stop tears both down
 * and lets start build them again. The register helpers publish Configuration services with one id
 * property, so group lifecycles find them by id key and id. startGroup, awaitGroup and service
 * build a managed group and then poll the registry until its services appear. doubleRecord and
 * decodeDouble build and read the Avro bytes of one Double event, with the same message class id
 * that registerDoubleConfig registers under.
 */
package org.melvavik.demo.robot.replication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.felix.framework.Felix;
import org.apache.qpid.server.SystemLauncher;
import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.util.EmptyAdapter;
import org.jflux.avrogen.DoubleRecord;
import org.jflux.api.encode.BytesUtils;
import org.jflux.api.encode.EncodeRequest;
import org.jflux.avrogen.EventListRecord;
import org.jflux.avrogen.EventRecord;
import org.jflux.impl.encode.avro.AvroDecoder;
import org.jflux.impl.encode.avro.AvroEncoder;
import org.jflux.impl.encode.avro.SerializationConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;
import org.jflux.impl.services.rk.lifecycle.utils.ManagedServiceGroup;
import org.jflux.impl.services.rk.osgi.lifecycle.OSGiComponentFactory;
import org.jflux.impl.transport.jms.ConnectionConfigUtils;
import org.melvavik.demo.robot.replication.lifecycle.ReplicationSenderGroupLifecycleUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The hosts the lifecycles run in, started in-process once per JVM: the Felix OSGi framework and
 * a Qpid Broker-J AMQP 0-10 broker. The broker listens on the host and port given by the system
 * properties broker.host (default localhost) and broker.port (default 5672).
 */
public class Hosts {
    /**
     * Read once when the class loads; later changes to the system properties have no effect.
     */
    public static final String BROKER_HOST = System.getProperty("broker.host", "localhost");
    public static final String BROKER_PORT = System.getProperty("broker.port", "5672");
    
    /**
     * Shared by all callers; synchronized start and stop guard them, and a null framework means
     * nothing is running.
     */
    private static Felix theFramework;
    private static SystemLauncher theBroker;

    public static synchronized BundleContext start() throws Exception {
        // Only the first call builds the framework and broker; later calls return the existing
        // context.
        if (theFramework == null) {
            Map<String, Object> felixConfig = new HashMap<>();
            // A relative path, resolved against the JVM's working directory.
            felixConfig.put(Constants.FRAMEWORK_STORAGE, new File("target/felix-cache").getPath());
            // The cache is cleared only when the framework is first initialized, so bundles cached
            // by an earlier run are not reused.
            felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, 
                    Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            // Felix's URL handlers would refuse the broker's own classpath: URLs.
            felixConfig.put("felix.service.urlhandlers", "false");
            theFramework = new Felix(felixConfig);
            theFramework.start();
            
            Map<String, Object> context = new HashMap<>();
            // The broker port reaches the broker's configuration as the context variable
            // qpid.amqp_port.
            context.put("qpid.amqp_port", BROKER_PORT);
            context.put("qpid.work_dir", new File("target/qpid-work").getAbsolutePath());
            Map<String, Object> attributes = new HashMap<>();
            // An in-memory system config store, so broker configuration is not kept between runs.
            attributes.put("type", "Memory");
            // The resource must be on the test classpath, since getResource returns null when it
            // is missing.
            attributes.put("initialConfigurationLocation", 
                    Hosts.class.getResource("/broker-config.json").toExternalForm());
            attributes.put("context", context);
            theBroker = new SystemLauncher();
            theBroker.startup(attributes);
        }
        return theFramework.getBundleContext();
    }
    
    public static synchronized void stop() throws Exception {
        if (theFramework != null) {
            theFramework.stop();
            // Waits up to 10 seconds for the framework to stop before shutting the broker down.
            theFramework.waitForStop(10000);
            theBroker.shutdown();
            // Cleared so a later start builds a new framework and broker.
            theFramework = null;
        }
    }
    
    /** Registers the broker's connection config under messagingConnectionConfig = id. */
    public static ServiceRegistration registerConnectionConfig(BundleContext context, String id) {
        return registerConfig(context, "messagingConnectionConfig", id, connectionConfig());
    }
    
    /** Registers a queue config, created when missing, under messagingDestinationConfig = id. */
    public static ServiceRegistration registerDestinationConfig(
            BundleContext context, String id, String queueName) {
        return registerConfig(context, "messagingDestinationConfig", id, 
                destinationConfig(queueName));
    }
    
    /** Double values over DoubleRecord, registered under the id "class java.lang.Double". */
    public static ServiceRegistration registerDoubleConfig(BundleContext context) {
        // Double.class.toString() is "class java.lang.Double", the value doubleRecord puts under
        // serializationMessageClass, so a decoder linked under this id matches those records.
        return registerConfig(context, "messagingSerializationConfig", Double.class.toString(), 
                SerializationConfigUtils.buildAvroSerializationConfig(
                        Double.class, DoubleRecord.class, 
                        value -> DoubleRecord.newBuilder().setValue(value).build(), 
                        DoubleRecord::getValue, "application/double", 
                        DoubleRecord.SCHEMA$, SerializationConfigUtils.ENCODING_BINARY));
    }
    
    /** EventListRecords as they are, under the id the sender group looks for. */
    public static ServiceRegistration registerEventListConfig(BundleContext context) {
        // Identity adapters on both sides: the EventListRecord is written and read with no
        // conversion.
        return registerConfig(context, "messagingSerializationConfig", 
                ReplicationSenderGroupLifecycleUtils.EVENT_LIST_RECORD_ENCODE_CONFIG_FULL_ID, 
                SerializationConfigUtils.buildAvroSerializationConfig(
                        EventListRecord.class, EventListRecord.class, 
                        new EmptyAdapter<EventListRecord, EventListRecord>(), 
                        new EmptyAdapter<EventListRecord, EventListRecord>(), 
                        "application/eventlist", 
                        EventListRecord.SCHEMA$, SerializationConfigUtils.ENCODING_BINARY));
    }
    
    /** A session of its own on the broker, outside any group. */
    public static Session openSession() throws JMSException {
        // Each call opens a new connection from the same broker config.
        return new ConnectionConfigUtils.SessionFactory().adapt(
                new ConnectionConfigUtils.ConnectionFactory().adapt(connectionConfig()));
    }
    
    private static Configuration<String> connectionConfig() {
        return ConnectionConfigUtils.buildConnectionConfig(
                BROKER_HOST, BROKER_PORT, null, null, null, null);
    }
    
    public static Destination queue(String queueName) {
        return new ConnectionConfigUtils.DestinationFactory().adapt(destinationConfig(queueName));
    }
    
    private static Configuration<String> destinationConfig(String queueName) {
        // A queue node, created when it does not exist yet.
        return ConnectionConfigUtils.buildDestinationConfig(queueName, 
                ConnectionConfigUtils.NODE_QUEUE, ConnectionConfigUtils.CREATE_ALWAYS);
    }
    
    private static ServiceRegistration registerConfig(BundleContext context, 
            String idKey, String id, Configuration<String> config) {
        return register(context, Configuration.class, idKey, id, config);
    }
    
    /** Registers the service under its class with idKey = id, as the group utilities find it. */
    public static ServiceRegistration register(BundleContext context, Class<?> serviceClass, 
            String idKey, String id, Object service) {
        // registerService takes a Dictionary, hence the Hashtable.
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(idKey, id);
        return context.registerService(serviceClass.getName(), service, props);
    }
    
    public static ManagedServiceGroup startGroup(BundleContext context, 
            String groupId, List<Configuration<String>> configs) {
        ManagedServiceGroup group = RKManagedGroupConfigUtils.buildGroup(
                new OSGiComponentFactory(context), 
                RKManagedGroupConfigUtils.buildManagedGroupConfig(groupId, new Properties(), configs));
        group.start();
        return group;
    }
    
    /** Waits until the group has registered the given number of services. */
    public static boolean awaitGroup(BundleContext context, String groupId, int count) 
            throws InterruptedException {
        // The group id goes into the filter unescaped, so it must contain no filter special
        // characters.
        String filter = "(serviceGroupId=" + groupId + ")";
        return await(() -> {
            try {
                // A null class name matches services of any class; null is returned when none
                // match, counted as not ready.
                ServiceReference[] refs = context.getServiceReferences((String) null, filter);
                // An exact match: more services than count also reads as not ready.
                return refs != null && refs.length == count;
            } catch (InvalidSyntaxException ex) {
                throw new IllegalArgumentException(ex);
            }
        });
    }
    
    /** Waits for a service of the class that matches the filter, and returns it. */
    public static <T> T service(BundleContext context, Class<? super T> clazz, String filter) 
            throws Exception {
        ServiceReference[] refs = null;
        // Up to 200 tries 50 ms apart, about ten seconds; once a match is found the loop ends with
        // no further wait.
        for (int i = 0; i < 200 && refs == null; i++) {
            refs = context.getServiceReferences(clazz.getName(), filter);
            Thread.sleep(refs == null ? 50 : 0);
        }
        // Takes the first matching reference, cast without a check to the caller's type.
        return (T) context.getService(refs[0]);
    }
    
    /** An EventRecord of a Double value, as a sender group's buffer makes it. */
    public static EventRecord doubleRecord(String eventType, double value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new AvroEncoder(DoubleRecord.class, DoubleRecord.SCHEMA$, false).adapt(
                new EncodeRequest(DoubleRecord.newBuilder().setValue(value).build(), out));
        // Event type from the caller, source reference "test", and a message class property equal
        // to registerDoubleConfig's id.
        return EventRecord.newBuilder()
                .setHeader(new EventEncoder.HeaderRecordSource(eventType, "test", 
                        Map.of("serializationMessageClass", Double.class.toString())).getValue())
                .setData(ByteBuffer.wrap(out.toByteArray()))
                .build();
    }
    
    public static double decodeDouble(ByteBuffer data) {
        // The inverse of doubleRecord's data: the data of doubleRecord("x", 1.5) decodes to 1.5.
        return AvroDecoder.buildByteStreamDecoder(DoubleRecord.class)
                .adapt(new BytesUtils.BufferToInputStream().adapt(data)).getValue();
    }
    
    /** Waits up to ten seconds for the condition; returns whether it came true. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 waits of 50 ms; the condition is checked once more after the loop, so a
        // condition that turns true during the last wait still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
