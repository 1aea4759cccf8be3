/*
 * Builds lifecycle configs for an event buffer pipeline: a BasicEventFactory that wraps values
 * into events with a header taken from an encoding configuration, an EventEncoder that turns
 * events into Avro-encoded bytes, and an EventBuffer consumer node that depends on both. The
 * factory and the encoder each depend on one shared encoding Configuration found by
 * encodeConfigIdKey/encodeConfigId, and the buffer finds them by their own ids. Values consumed by
 * an EventBuffer pass through the factory into its buffer, and getRecordValues reads the buffered
 * events back as a list of EventRecords through the encoder. The alternate configs swap the
 * circular buffer for SourceBuffer, which pulls a fresh value from a Source on each read instead
 * of keeping what it is given.
 */
package org.melvavik.demo.robot.replication.lifecycle;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.IndexedRecord;
import org.jflux.api.core.Adapter;
import org.jflux.api.core.Listener;
import org.jflux.api.core.Source;
import org.jflux.api.core.chain.AdapterChain;
import org.jflux.api.core.chain.ListenerChain;
import org.jflux.api.core.chain.SourceChain;
import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.event.BasicEvent;
import org.jflux.api.core.event.Event;
import org.jflux.api.core.event.Header;
import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.DefaultConsumerNode;
import org.jflux.api.core.util.BatchAdapter;
import org.jflux.api.core.util.EmptyListener;
import org.jflux.api.core.util.ListAdapter;
import org.jflux.api.core.util.MapAdapter;
import org.jflux.api.core.util.SourceAdapter;
import org.jflux.api.data.buffer.Buffer;
import org.jflux.api.data.buffer.CircularBuffer;
import org.jflux.api.encode.BytesUtils;
import org.jflux.api.encode.EncodeRequest;
import org.jflux.avrogen.EventRecord;
import org.jflux.impl.encode.avro.AvroEncoder;
import org.jflux.impl.messaging.JMSAvroUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKDependencyConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKLifecycleConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;
import org.melvavik.demo.robot.replication.EventEncoder;

public class EventBufferUtils {
    /**
     * Dependency name under which the encoding Configuration appears in the resolved map;
     * MapValueAdapter reads it back by this key in both the factory and encoder configs.
     */
    private static final String theEncodeConfig = "encodeConfig";
    /**
     * Dependency name for the event factory; the buffer adapters fetch the factory from the
     * resolved map by this key.
     */
    private static final String theDataEventFactory = "dataEventFactory";
    /**
     * Dependency name for the encoder; the buffer adapters fetch the encoder from the resolved map
     * by this key.
     */
    private static final String theEventEncoder = "eventEncoder";
    
    /**
     * Property key on which factories are registered and looked up. It has the same value as the
     * encoder's key, so a factory and an encoder are told apart by their id and by the class each
     * dependency asks for.
     */
    private static final String theDataEventFactoryIdKey = "encodeConfig";
    private static final String theEventEncoderIdKey = "encodeConfig";
    
    /**
     * Property key that the buffer's registration uses for eventBufferId.
     */
    public static final String PROP_EVENT_BUFFER_NODE_ID = "eventBufferNode";
    /**
     * Registration property holding eventKey on the factory service, so consumers can filter
     * factories by event type.
     */
    public static final String PROP_EVENT_TYPE = "eventType";

    /**
     * eventFactoryId and eventEncoderId serve both as the ids of the first two services and as the
     * buffer's dependency ids; that reuse is what ties the three configs together.
     */
    public static List<Configuration<String>> getLifecycleConfigs(
            String encodeConfigIdKey, String encodeConfigId, 
                String eventFactoryId, String eventKey, String sourceRef,
                String eventEncoderId, 
            String eventBufferId, Properties bufferProps, int capacity) {
        return Arrays.asList(
            buildDataEventFactoryLifecycleConfig(
                encodeConfigIdKey, encodeConfigId, eventFactoryId, eventKey, sourceRef),
            buildEventEncoderLifecycleConfig(
                encodeConfigIdKey, encodeConfigId, eventEncoderId),
            buildEventBufferLifecycleConfig(
                eventBufferId, bufferProps, capacity,
                eventFactoryId, eventEncoderId)
        );
    }
    
    public static Configuration<String> buildDataEventFactoryLifecycleConfig(
            String encodeConfigIdKey, String encodeConfigId,
            String eventFactoryId, final String eventKey, final String sourceRef) {
        // The factory waits for the Configuration service whose encodeConfigIdKey property equals
        // encodeConfigId.
        Configuration<String> depConf = RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theEncodeConfig, Configuration.class, 
                encodeConfigIdKey, encodeConfigId,
                null, null);
        Properties props = new Properties();
        props.put(PROP_EVENT_TYPE, eventKey);
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(RKLifecycleConfigUtils.buildGenericLifecycleConfig(
            new String[] {
                Adapter.class.getName(),
                BasicEvent.BasicEventFactory.class.getName()
            },
            theDataEventFactoryIdKey, eventFactoryId, props,
            Arrays.asList(depConf),
            new MapAdapter.MapValueAdapter(
                theEncodeConfig, 
                new Adapter<Configuration, BasicEvent.BasicEventFactory>() {
                    @Override
                    public BasicEvent.BasicEventFactory adapt(Configuration conf) {
                        // A new factory, with a header source built from the current
                        // configuration, is made each time the dependency resolves.
                        return new BasicEvent.BasicEventFactory(
                            buildHeaderSource(eventKey, sourceRef, conf));
                    }
                }
            )
        ));
    }

    /**
     * Reads the class in "serializationMessageClass" and stores its toString in a one-entry map;
     * for java.lang.String the stored value is "class java.lang.String". If the property yields
     * null, toString throws NullPointerException and the factory is not built.
     */
    private static EventEncoder.HeaderRecordSource buildHeaderSource(
            String eventKey, String sourceRef, Configuration<String> conf) {
        Class msgClass = conf.getPropertyValue(
            "serializationMessageClass");
        Map<String, String> props = new HashMap<String, String>(1);
        props.put("serializationMessageClass", 
            msgClass.toString());
        return new EventEncoder.HeaderRecordSource(eventKey, sourceRef, props);
    }

    /**
     * The encoder is published as Adapter and EventEncoder and is rebuilt from the encoding
     * configuration whenever that dependency resolves.
     */
    public static <T, R extends IndexedRecord> Configuration<String> buildEventEncoderLifecycleConfig(
            String encodeConfigIdKey, String encodeConfigId,
            String eventEncoderId) {
        Configuration<String> depConf = RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theEncodeConfig, Configuration.class, 
                encodeConfigIdKey, encodeConfigId,
                null, null);
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(RKLifecycleConfigUtils.buildGenericLifecycleConfig(
            new String[] {
                Adapter.class.getName(),
                EventEncoder.class.getName()
            },
            theEventEncoderIdKey, eventEncoderId,
            null,
            Arrays.asList(depConf),
            new MapAdapter.MapValueAdapter(
                theEncodeConfig, 
                new Adapter<Configuration, EventEncoder>() {
                    @Override
                    public EventEncoder adapt(Configuration conf) {
                        // encoder(conf) yields a message-to-bytes adapter, and EventEncoder wraps
                        // it.
                        return new EventEncoder(encoder(conf));
                    }
                }
            )
        ));
    }
    
    /**
     * Build an encoder from the serialization properties of a configuration.
     * The configuration should contain an adapter from
     * the message objects to a record object, the record class
     * and the AVRO schema.
     * 
     * @param config Contains adapters and other properties for avro encoding
     * @return adapter encoding messages to bytes
     */
    private static <T, R extends IndexedRecord> Adapter<T, ByteBuffer> encoder(
        Configuration<String> config) {
        // The stream-based chain is reused and followed by outputStreamToBuffer, which turns the
        // filled output stream into a ByteBuffer.
        return AdapterChain.builder(EventBufferUtils.<T, R>streamEncoder(config))
            .attach(BytesUtils.outputStreamToBuffer())
            .done();
    }
    
    /**
     * The same encoder, ending in the output stream the record was encoded into.
     */
    static <T, R extends IndexedRecord> Adapter<T, ByteArrayOutputStream> streamEncoder(
        Configuration<String> config) {
        // These three property names must be the ones set on the shared encoding configuration;
        // the record class and schema both go to the Avro step.
        Adapter<T, R> msgAdapter = config.getPropertyValue(
            "serializationSenderEncoderAdapter");
        Class<R> clazz = config.getPropertyValue(
            "serializationRecordClass");
        Schema schema = config.getPropertyValue(
            "avroRecordSchema");
        
        // Message to record via the configured adapter, record to an encode request with a fresh
        // output stream, then Avro-encode into that stream. The steps must
        // run in this order since each one consumes the previous output.
        return AdapterChain.builder(msgAdapter)
                .attach(EncodeRequest.factory(clazz,
            new JMSAvroUtils.ByteOutputStreamFactory()))
            .attach(new AvroEncoder(clazz, schema,false))
            .done();
    }

    /**
     * The buffer depends on the factory and the encoder through their ids, and bufferProps become
     * its registration properties; capacity sizes the circular buffer.
     */
    public static <T> Configuration<String> buildEventBufferLifecycleConfig(
            String eventBufferId, Properties bufferProps, final int capacity,
                String eventFactId, String eventEncoderId) {
        List<Configuration<String>> deps = Arrays.asList(
            RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theDataEventFactory, BasicEvent.BasicEventFactory.class,
                theDataEventFactoryIdKey, eventFactId,
                null, null),
            RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theEventEncoder, EventEncoder.class,
                theEventEncoderIdKey, eventEncoderId,
                null, null)
        );
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(RKLifecycleConfigUtils.buildGenericLifecycleConfig(
            new String[] {
                EventBuffer.class.getName(),
                ConsumerNode.class.getName()
            },
            PROP_EVENT_BUFFER_NODE_ID, eventBufferId, bufferProps,
            deps,
            new Adapter<Map<String, Object>, EventBuffer>() {
                @Override
                public EventBuffer adapt(Map<String, Object> values) {
                    // The casts rely on the resolved map holding each dependency under its
                    // dependency name.
                    BasicEvent.BasicEventFactory eventFactory = (BasicEvent.BasicEventFactory) 
                        values.get(theDataEventFactory);
                    EventEncoder eventEncoder = (EventEncoder) 
                        values.get(theEventEncoder);
                    Buffer<Integer, Event<Header<String, Long>, T>> buffer = 
                            new CircularBuffer<Event<Header<String, Long>, T>>(capacity) {
                                // jflux's CircularBuffer lists a single held value twice.
                                @Override
                                public List<Event<Header<String, Long>, T>> getValueList() {
                                    List<Event<Header<String, Long>, T>> values = super.getValueList();
                                    // With zero or at least two held events the list passes
                                    // through unchanged; with one held event the two-entry list is
                                    // cut to its first entry.
                                    return getSize() == 1 ? values.subList(0, 1) : values;
                                }
                            };
                    EventBuffer eventBuffer = new EventBuffer<T>(
                        eventFactory, buffer, eventEncoder);
                    // Started before it is returned, so the node is live when published; the
                    // teardown listener stops it.
                    eventBuffer.start();
                    return eventBuffer;
                }
            },
            new Listener<EventBuffer>() {
                @Override
                public void handleEvent(EventBuffer input) {
                    input.stop();
                }
            }
        ));
    }
    
    /**
     * Same three services as getLifecycleConfigs, except that the buffer draws its values from
     * valueSource and takes no capacity or buffer properties.
     */
    public static List<Configuration<String>> getAlternateLifecycleConfigs(
            String encodeConfigIdKey, String encodeConfigId, 
                String eventFactoryId, String eventKey, String sourceRef,
                String eventEncoderId, 
            String eventBufferId, Source<?> valueSource) {
        return Arrays.asList(
            buildDataEventFactoryLifecycleConfig(
                encodeConfigIdKey, encodeConfigId, eventFactoryId, eventKey, sourceRef),
            buildEventEncoderLifecycleConfig(
                encodeConfigIdKey, encodeConfigId, eventEncoderId),
            buildAlternateEventBufferLifecycleConfig(
                eventBufferId, 
                eventFactoryId, eventEncoderId,
                valueSource)
        );
    }
    
    /**
     * The buffer is registered with null properties and otherwise has the same dependencies and
     * start/stop handling as the circular version.
     */
    public static <T> Configuration<String> buildAlternateEventBufferLifecycleConfig(
            String eventBufferId, String eventFactId, String eventEncoderId,
            final Source<T> valueSource) {
        List<Configuration<String>> deps = Arrays.asList(
            RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theDataEventFactory, BasicEvent.BasicEventFactory.class,
                theDataEventFactoryIdKey, eventFactId,
                null, null),
            RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theEventEncoder, EventEncoder.class,
                theEventEncoderIdKey, eventEncoderId,
                null, null)
        );
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(RKLifecycleConfigUtils.buildGenericLifecycleConfig(
            new String[] {
                EventBuffer.class.getName(),
                ConsumerNode.class.getName()
            },
            PROP_EVENT_BUFFER_NODE_ID, eventBufferId, null,
            deps,
            new Adapter<Map<String, Object>, EventBuffer>() {
                @Override
                public EventBuffer adapt(Map<String, Object> values) {
                    BasicEvent.BasicEventFactory eventFactory = (BasicEvent.BasicEventFactory) 
                        values.get(theDataEventFactory);
                    EventEncoder eventEncoder = (EventEncoder) 
                        values.get(theEventEncoder);
                    Buffer<Integer, Event<Header<String, Long>, T>> buffer = 
                            new SourceBuffer<T>(valueSource, eventFactory);
                    EventBuffer eventBuffer = new EventBuffer<T>(
                        eventFactory, buffer, eventEncoder);
                    eventBuffer.start();
                    return eventBuffer;
                }
            },
            new Listener<EventBuffer>() {
                @Override
                public void handleEvent(EventBuffer input) {
                    input.stop();
                }
            }
        ));
    }
    
    /**
     * A consumer node whose input chains the event factory into buffer.addValue(), so each
     * consumed value becomes an event before it is stored. Records are read back on demand from
     * buffer.getValues() through a BatchAdapter around the encoder, one EventRecord per buffered
     * event.
     */
    public static class EventBuffer<T> 
            extends DefaultConsumerNode<T> {
        private Buffer<Integer, Event<Header<String, Long>, T>> myBuffer;
        private Adapter<Event<Header<String, Long>, T>, EventRecord> myEventAdapter;
        private Source<List<EventRecord>> myRecordSource;
        
        public EventBuffer(Adapter<T, Event<Header<String, Long>, T>> eventFactory, 
                Buffer<Integer, Event<Header<String, Long>, T>> buffer,
                Adapter<Event<Header<String, Long>, T>, EventRecord> eventAdapter) {
            // super must run first, so the chain is built before the null checks; a null buffer
            // already throws at buffer.addValue() here.
            super(new ListenerChain(eventFactory, buffer.addValue()));
            // All three arguments are required; a null factory or encoder throws
            // NullPointerException here.
            if ((eventFactory == null) || (buffer == null) || (eventAdapter == null)) {
                throw new NullPointerException();
            }
            myBuffer = buffer;
            myEventAdapter = eventAdapter;
            // The chain is built once, but each pull re-reads the buffer's current contents, so
            // records reflect what is held at read time.
            myRecordSource = new SourceChain(myBuffer.getValues(), 
                new BatchAdapter(myEventAdapter));
        }
        
        public Source<List<EventRecord>> getRecordValues() {
            return myRecordSource;
        }
    }
    
    /**
     * A buffer that keeps nothing: added events go to an EmptyListener, and head, tail and values
     * all pull a new value from the source and wrap it as an event. When used by EventBuffer,
     * consumed values therefore pass through the factory and are dropped, and each record read is
     * built from a freshly pulled value.
     */
    static class SourceBuffer<V> implements Buffer<Integer, Event<Header<String, Long>, V>> {
        private Source<V> myValueSource;
        private Adapter<V, Event<Header<String, Long>, V>> myEventAdapter;
        private Source<Event<Header<String, Long>, V>> myEventSource;
        private Source<? extends Iterable<Event<Header<String, Long>, V>>> myValuesSource;
        private Adapter<Integer, Event<Header<String, Long>, V>> myIndexAdapter;
        private Listener<Event<Header<String, Long>, V>> myValueListener;
        
        public SourceBuffer(Source<V> valueSource,
                Adapter<V, Event<Header<String, Long>, V>> eventAdapter) {
            myValueSource = valueSource;
            myEventAdapter = eventAdapter;
            
            // Each pull reads one value from the value source and turns it into an event through
            // the factory.
            myEventSource = new SourceChain(myValueSource, myEventAdapter);

            // Wraps each pulled event as a list, so getValues meets the Iterable contract.
            myValuesSource = new SourceChain(myEventSource, new ListAdapter(1));
            // Indexes do not map to stored positions; they go through a SourceAdapter over the
            // same event source.
            myIndexAdapter = new SourceAdapter(myEventSource);
            myValueListener = new EmptyListener();
        }
        
        public Source<Event<Header<String, Long>, V>> getHead() {
            return myEventSource;
        }

        /**
         * Head and tail are the same source, so either one yields a newly pulled event rather than
         * a stored one.
         */
        public Source<Event<Header<String, Long>, V>> getTail() {
            return myEventSource;
        }

        public Adapter<Integer, Event<Header<String, Long>, V>> getIndex() {
            return myIndexAdapter;
        }

        @Override
        public Listener<Event<Header<String, Long>, V>> addValue() {
            return myValueListener;
        }

        @Override
        public Source<? extends Iterable<Event<Header<String, Long>, V>>> getValues() {
            return myValuesSource;
        }
        
    }
}
