/*
 * Builds self-building lifecycle configurations for the receiving side of replication. A JMS
 * receiver produces BytesMessages, and a list-decoder processor turns each message into an
 * EventListRecord and emits its EventRecords one at a time. A routing decoder node consumes those
 * records. Link configs join receiver to decoder and decoder to router by the ids of their node
 * configs, and route link configs attach per-type decoders and consumer listeners to the router.
 * Each adapter starts or builds its service when the lifecycle creates it, and the matching
 * listener stops or unlinks it on teardown; dependency listeners push replacement dependencies
 * into the live service.
 */
package org.melvavik.demo.robot.replication.lifecycle;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.Session;

import org.apache.avro.specific.SpecificRecordBase;
import org.jflux.api.core.Adapter;
import org.jflux.api.core.Listener;
import org.jflux.api.core.chain.AdapterChain;
import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.event.Event;
import org.jflux.api.core.event.Header;
import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.ProcessorNode;
import org.jflux.api.core.node.ProducerNode;
import org.jflux.api.core.node.chain.NodeChainBuilder;
import org.jflux.api.core.util.IteratorNode;
import org.jflux.api.encode.BytesUtils;
import org.jflux.avrogen.EventListRecord;
import org.jflux.avrogen.EventRecord;
import org.jflux.impl.encode.avro.AvroDecoder;
import org.jflux.impl.services.rk.lifecycle.config.GenericLifecycle;
import org.jflux.impl.services.rk.lifecycle.config.RKDependencyConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKLifecycleConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;
import org.jflux.impl.transport.jms.JMSMessageReceiver;
import org.jflux.impl.transport.jms.MessageUnpacker;
import org.melvavik.demo.robot.replication.EventDecoder;
import org.melvavik.demo.robot.replication.RoutingDecoderNode;
import org.melvavik.demo.robot.replication.chain.NodeLinkLifecycleUtils;

public class ReplicationReceiverLifecycleUtils {
    /**
     * Dependency names double as keys in the map each adapter receives, so the name given to
     * buildLifecycleDependencyConfig and the string passed to t.get must be the same constant.
     */
    private static final String theDestination = "destination";
    private static final String theSession = "session";
    private static final String theRouter = "router";
    private static final String theEncodeConfig = "encodeConfig";
    private static final String theConsumer = "consumer";

    /**
     * Returns five configs in this order: list decoder node, routing decoder, receiver,
     * receiver-to-decoder link, decoder-to-router link. The links find their endpoints through the
     * same key/id pairs given to the node configs; for example, receiverIdKey and receiverId go
     * both to the receiver config and to the first link.
     */
    public static List<Configuration<String>> getLifecycleConfigs(
            String routerNodeIdKey, String routerNodeId,
            String eventListDecoderIdKey, String eventListDecoderId,
            String receiverIdKey, String receiverId,
            String destinationIdKey, String destinationId,
            String sessionIdKey, String sessionId,
            String receiverListDecoderLinkId,
            String listDecoderRouterLinkId) {
        return Arrays.asList(
            buildEventListDecoderNodeLifecycleConfig(eventListDecoderIdKey, eventListDecoderId),
            buildRoutingDecoderLifecycleConfig(routerNodeIdKey, routerNodeId),
            buildReceiverLifecycleConfig(
                    receiverIdKey, receiverId,
                    destinationIdKey, destinationId,
                    sessionIdKey, sessionId),
            buildReceiverListDecoderLinkLifecycleConfigs(
                    receiverListDecoderLinkId,
                    receiverIdKey, receiverId,
                    eventListDecoderIdKey, eventListDecoderId),
            buildListDecoderRouterLinkLifecycleConfigs(
                    listDecoderRouterLinkId,
                    eventListDecoderIdKey, eventListDecoderId,
                    routerNodeIdKey, routerNodeId)
            );
    }
    
    /**
     * Joins the receiver, as producer, to the list decoder, as processor, by their key/id pairs;
     * the nulls are passed through to NodeLinkLifecycleUtils unchanged.
     */
    public static Configuration<String> buildReceiverListDecoderLinkLifecycleConfigs(
            String receiverListDecoderLinkId,
            String receiverIdKey, String receiverId,
            String listDecoderIdKey, String listDecoderId) {
        return NodeLinkLifecycleUtils.producerProcessorLinkLifecycleConfig(
                receiverListDecoderLinkId, 
                null, receiverIdKey, receiverId, 
                null, listDecoderIdKey, listDecoderId, 
                null);
    }
    
    /**
     * Joins the list decoder, as processor, to the router, as consumer, in the same way as the
     * receiver link.
     */
    public static Configuration<String> buildListDecoderRouterLinkLifecycleConfigs(
            String listDecoderRouterLinkId,
            String listDecoderIdKey, String listDecoderId,
            String routerIdKey, String routerId) {
        return NodeLinkLifecycleUtils.processorConsumerLinkLifecycleConfig(
                listDecoderRouterLinkId, 
                null, listDecoderIdKey, listDecoderId, 
                null, routerIdKey, routerId, 
                null);
    }
    
    /**
     * Has no dependencies and is registered only under the ProcessorNode name, which is how the
     * two link configs reach it.
     */
    public static Configuration<String> buildEventListDecoderNodeLifecycleConfig(
            String eventListDecoderIdKey, String eventListDecoderId) {
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[]{ProcessorNode.class.getName()}, 
                eventListDecoderIdKey, eventListDecoderId, null, Collections.EMPTY_LIST, 
                new Adapter<Map<String, Object>, ProcessorNode>() {
                    @Override
                    public ProcessorNode<BytesMessage, EventRecord> adapt(Map<String, Object> t) {
                        // Each message is unpacked, decoded as an Avro EventListRecord with the
                        // specific binary decoder, and then converted by EventListDecoder into a
                        // List of EventRecord.
                        Adapter<BytesMessage, List<EventRecord>> adapter = AdapterChain
                                .builder(new MessageUnpacker())
                                .attach(AvroDecoder.buildSpecificBinaryDecoder(EventListRecord.class))
                                .attach(new EventDecoder.EventListDecoder()).done();
                        // IteratorNode splits each decoded list, so the node's output is single
                        // EventRecords rather than lists; that is why the declared output type is
                        // EventRecord.
                        ProcessorNode<BytesMessage, EventRecord> n = 
                                NodeChainBuilder.<BytesMessage, List<EventRecord>>build(adapter)
                                .attach(new IteratorNode<EventRecord>()).getProcessorChain();
                        // The node is started before it is returned, so it is already running when
                        // the lifecycle registers it; the listener below stops it on teardown.
                        n.start();
                        return n; 
                    }
                }, new Listener<ProcessorNode>() {
                    @Override
                    public void handleEvent(ProcessorNode t) {
                        t.stop();
                    }
                }));
    }
    
    /**
     * The receiver is registered under both ProducerNode and JMSMessageReceiver, so the producer
     * link can find it. It is built only once both the Destination and the Session dependencies
     * are present.
     */
    public static Configuration<String> buildReceiverLifecycleConfig(String receiverIdKey, 
            String receiverId, String destinationIdKey, String destinationId, 
            String sessionIdKey, String sessionId) {
        List<Configuration<String>> deps = Arrays.asList(
                RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                    theDestination, 
                    Destination.class, 
                    destinationIdKey, destinationId, null, 
                    new Listener<GenericLifecycle.DependencyChange<JMSMessageReceiver, Destination>>() {
                        @Override
                        public void handleEvent(
                                GenericLifecycle.DependencyChange<JMSMessageReceiver, Destination> t) {
                            // The check skips changes that arrive while no receiver exists. Once a
                            // receiver exists, a new or removed Destination is passed straight to
                            // setDestination, including null.
                            if (t.getService() != null) {
                                t.getService().setDestination(t.getDependency());
                            }
                        }
                    }),
                RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                    theSession, 
                    Session.class, 
                    sessionIdKey, sessionId, null, 
                    new Listener<GenericLifecycle.DependencyChange<JMSMessageReceiver, Session>>() {
                        @Override
                        public void handleEvent(
                                GenericLifecycle.DependencyChange<JMSMessageReceiver, Session> t) {
                            // Mirrors the destination listener: a changed Session is handed to the
                            // running receiver, including null.
                            if (t.getService() != null) {
                                t.getService().setSession(t.getDependency());
                            }
                        }
                    })
            );
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[]{ProducerNode.class.getName(), JMSMessageReceiver.class.getName()}, 
                receiverIdKey, receiverId, null, deps, 
                new Adapter<Map<String, Object>, JMSMessageReceiver>() {
                    @Override
                    public JMSMessageReceiver adapt(Map<String, Object> t) {
                        // Both values come from the dependency map under the same keys used when
                        // declaring the dependencies.
                        Destination d = (Destination)t.get(theDestination);
                        Session s = (Session)t.get(theSession);
                        JMSMessageReceiver r = new JMSMessageReceiver(s, d);
                        r.start();
                        return r;
                    }
                }, 
                new Listener<JMSMessageReceiver>() {
                    @Override
                    public void handleEvent(JMSMessageReceiver t) {
                        t.stop();
                    }
                }));
    }
    
    /**
     * No dependencies; it is registered as both ConsumerNode and RoutingDecoderNode, so the
     * decoder-to-router link and the route link configs can each look it up.
     */
    public static Configuration<String> buildRoutingDecoderLifecycleConfig(String nodeIdKey, String nodeId) {
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[]{ConsumerNode.class.getName(), RoutingDecoderNode.class.getName()}, 
                nodeIdKey, nodeId, null, Collections.EMPTY_LIST, 
                new Adapter<Map<String, Object>, RoutingDecoderNode>() {
                    @Override
                    public RoutingDecoderNode adapt(Map<String, Object> t) {
                        RoutingDecoderNode r = RoutingDecoderNode.makeDefault();
                        r.start();
                        return r;
                    }
                }, 
                new Listener<RoutingDecoderNode>() {
                    @Override
                    public void handleEvent(RoutingDecoderNode t) {
                        t.stop();
                    }
                }
            ));
    }
    
    /**
     * T is the decoded message type and R the Avro record class. Both are fixed only by the encode
     * config's properties at run time, so the casts are unchecked. The link depends on the router
     * and on the encode config.
     */
    public static <T, R extends SpecificRecordBase> Configuration<String> buildDecoderRouteLinkLifecycleConfig(
            String linkIdKey, String linkId, 
            String routerIdKey, String routerId, 
            String encodeConfigIdKey, String encodeConfigId) {
        List<Configuration<String>> deps = Arrays.asList(
            RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theRouter, RoutingDecoderNode.class, routerIdKey, routerId, 
                null, new Listener<GenericLifecycle.DependencyChange<RoutingDecoderNode.DecoderLink, RoutingDecoderNode>>() {
                        @Override
                        public void handleEvent(GenericLifecycle.DependencyChange<RoutingDecoderNode.DecoderLink, RoutingDecoderNode> t) {
                            // The check ignores changes while no link exists; otherwise the link
                            // is moved to the new router, or given null.
                            if (t.getService() != null) {
                                t.getService().setRoutingDecoder(t.getDependency());
                            } 
                        }
                    }),
            RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theEncodeConfig, Configuration.class, 
                encodeConfigIdKey, encodeConfigId, 
                null,  new Listener<GenericLifecycle.DependencyChange<RoutingDecoderNode.DecoderLink, Configuration>>() {
                        @Override
                        public void handleEvent(GenericLifecycle.DependencyChange<RoutingDecoderNode.DecoderLink, Configuration> t) {
                            // A change that arrives before the link exists is ignored. Once the
                            // link exists, a removed config clears its decoder with (null, null),
                            // and a new config rebuilds the decoder and its key.
                            if (t.getService() == null) {
                                return;
                            } 
                            Configuration<String> c = t.getDependency();
                            if (c == null) {
                                t.getService().setDecoder(null, null);
                            } else {
                                // The route key is Class.toString, which prefixes the name, for
                                // example "class org.jflux.avrogen.EventListRecord". This is the
                                // same form as
                                // ReplicationSenderGroupLifecycleUtils.EVENT_LIST_RECORD_ENCODE_CONFIG_FULL_ID.
                                Class<T> clazz = 
                                c.getPropertyValue("serializationMessageClass");
                                Adapter<ByteBuffer, T> decoder = recordDecoder(c);
                                t.getService().setDecoder(clazz.toString(), decoder);
                            }
                        }
                    })
        );
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(RKLifecycleConfigUtils.buildGenericLifecycleConfig(
            new String[]{RoutingDecoderNode.DecoderLink.class.getName()}, 
            linkIdKey, linkId, null, deps, 
            new Adapter<Map<String, Object>, RoutingDecoderNode.DecoderLink>() {
                @Override
                public RoutingDecoderNode.DecoderLink adapt(Map<String, Object> t) {
                    // The encode config must supply serializationMessageClass,
                    // serializationRecordClass and serializationReceiverDecoderAdapter. All three
                    // are read here or in recordDecoder.
                    RoutingDecoderNode r = (RoutingDecoderNode)t.get(theRouter);
                    Configuration<String> c = (Configuration<String>)t.get(theEncodeConfig);
                    Class<T> clazz = 
                            c.getPropertyValue("serializationMessageClass");
                    // The link is keyed by the message class's toString, as in the dependency
                    // listener, so rebuilding and updating use the same key.
                    return new RoutingDecoderNode.DecoderLink(r, clazz.toString(), 
                            recordDecoder(c));
                }
            }, 
            new Listener<RoutingDecoderNode.DecoderLink>() {
                @Override
                public void handleEvent(RoutingDecoderNode.DecoderLink t) {
                    // Teardown only unlinks; the router itself is owned and stopped by its own
                    // lifecycle.
                    t.unlink();
                }
            })
        );
    }
    
    /**
     * Reads the record class and the R-to-T adapter from the config; getPropertyValue's generic
     * return lets both be assigned without a cast.
     */
    private static <T, R extends SpecificRecordBase> Adapter<ByteBuffer, T> recordDecoder(
            Configuration<String> c) {
        Class<R> recClazz = 
                c.getPropertyValue("serializationRecordClass");
        Adapter<R, T> decoder = 
                c.getPropertyValue("serializationReceiverDecoderAdapter");
        // Decoding runs in this order: the record's data becomes a
        // ByteArrayInputStream, then it is decoded as Avro record R, then it is
        // adapted to T.
        return AdapterChain
                    .builder(new BytesUtils.BufferToInputStream())
                    .attach(AvroDecoder.buildByteStreamDecoder(recClazz))
                    .attach(decoder)
                    .done();
    }
    
    /**
     * routeKey is captured by both the consumer listener and the adapter, so the link is created
     * and later rerouted under the same key. The link depends on the router and on a ConsumerNode.
     */
    public static <T> Configuration<String> buildEventRouteLinkLifecycleConfig(
            String linkIdKey, String linkId, 
            String routerIdKey, String routerId,
            String consumerIdKey, String consumerId, 
            String routeKey) {
        List<Configuration<String>> deps = Arrays.asList(
            RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theRouter, RoutingDecoderNode.class, routerIdKey, routerId, 
                null, new Listener<GenericLifecycle.DependencyChange<RoutingDecoderNode.EventRouteLink, RoutingDecoderNode>>() {
                        @Override
                        public void handleEvent(GenericLifecycle.DependencyChange<RoutingDecoderNode.EventRouteLink, RoutingDecoderNode> t) {
                            if (t.getService() != null) {
                                t.getService().setRoutingDecoder(t.getDependency());
                            } 
                        }
                    }),
            RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theConsumer, ConsumerNode.class, consumerIdKey, consumerId, 
                null,  new Listener<GenericLifecycle.DependencyChange<RoutingDecoderNode.EventRouteLink, ConsumerNode>>() {
                        @Override
                        public void handleEvent(GenericLifecycle.DependencyChange<RoutingDecoderNode.EventRouteLink, ConsumerNode> t) {
                            // When the consumer disappears, the route stays registered under
                            // routeKey with a null listener; a new consumer replaces the listener
                            // under the same key.
                            if (t.getService() != null) {
                                t.getService().setRoute(routeKey, 
                                        t.getDependency() == null 
                                        ? null 
                                        : t.getDependency().getListener());
                            } 
                        }
                    })
        );
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(RKLifecycleConfigUtils.buildGenericLifecycleConfig(
            new String[]{RoutingDecoderNode.EventRouteLink.class.getName()}, 
            linkIdKey, linkId, null, deps, 
            new Adapter<Map<String, Object>, RoutingDecoderNode.EventRouteLink>() {
                @Override
                public RoutingDecoderNode.EventRouteLink adapt(Map<String, Object> t) {
                    RoutingDecoderNode r = (RoutingDecoderNode)t.get(theRouter);
                    // Only the consumer's listener is kept, so events for routeKey go directly to
                    // it rather than through the node.
                    ConsumerNode<Event<Header, T>> c = (ConsumerNode<Event<Header, T>>)t.get(theConsumer);
                    return new RoutingDecoderNode.EventRouteLink(r, routeKey, 
                            c.getListener());
                }
            }, 
            new Listener<RoutingDecoderNode.EventRouteLink>() {
                @Override
                public void handleEvent(RoutingDecoderNode.EventRouteLink t) {
                    // Unlinking on teardown leaves the router and the consumer to their own
                    // lifecycles.
                    t.unlink();
                }
            })
        );
    }
    
}
