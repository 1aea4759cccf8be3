/*
 * Builds the four lifecycle configs of the replication sender: a MessagePacker that depends on a
 * JMS Session, a MessageHeaderAdapter that depends on an encode Configuration, a JMSMessageSender
 * that depends on a Destination and a Session, and a ConsumerNode that depends on the encode
 * config and on the other three. Each dependency is named by one of the private key constants, and
 * the built service's factory looks its dependencies up by that same name in the map the lifecycle
 * passes to it. Each of the first three configs gets change listeners that push a new Session,
 * Destination or content type into the service already built. The node config has none: it reads
 * its dependencies only when it builds.
 */
package org.melvavik.demo.robot.replication.lifecycle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.Session;

import org.apache.avro.generic.IndexedRecord;
import org.jflux.api.core.Adapter;
import org.jflux.api.core.Listener;
import org.jflux.api.core.chain.AdapterChain;
import org.jflux.api.core.chain.ListenerChain;
import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.DefaultConsumerNode;
import org.jflux.api.core.util.MapAdapter;
import org.jflux.impl.services.rk.lifecycle.config.GenericLifecycle;
import org.jflux.impl.services.rk.lifecycle.config.RKDependencyConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKLifecycleConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;
import org.jflux.impl.transport.jms.JMSMessageSender;
import org.jflux.impl.transport.jms.MessageHeaderAdapter;
import org.jflux.impl.transport.jms.MessagePacker;

/**
 * Builds the lifecycle configs for the sending side of replication. A remote node sender encodes
 * each record, packs it into a BytesMessage, sets its header and hands it to a JMS sender.
 */
public class ReplicationSenderLifecycleUtils {
    /**
     * These names tie each dependency config to the entry its factory reads; a name changed on one
     * side only would leave the factory reading a missing entry.
     */
    private static final String theDestination = "destination";
    private static final String theSession = "session";
    private static final String theEncodeConfig = "encodeConfig";
    private static final String thePacker = "packer";
    private static final String theHeader = "header";
    private static final String theSender = "sender";

    /**
     * Returns configs for the message packer, the header adapter, the JMS sender and the remote
     * node sender that joins them. Each part is registered under its id constant as the key.
     */
    public static List<Configuration<String>> getLifecycleConfigs(
            String encodeConfigIdKey, String encodeConfigId,
            String destinationIdKey, String destinationId,
            String sessionIdKey, String sessionId,
            String messagePackerId, String messageHeaderId,
            String remoteNodeSenderId, String senderId) {
        // The node's packer, header and sender dependencies reuse the same group id keys and ids
        // that the three other configs are registered under; with messagePackerId "p1", the packer
        // is published under MESSAGE_PACKER_ID = p1 and the node waits for exactly that service.
        return Arrays.asList(
            buildMessagePackerLifecycleConfig(
                    ReplicationSenderGroupLifecycleUtils.MESSAGE_PACKER_ID, messagePackerId, 
                    sessionIdKey, sessionId),
            buildMessageHeaderLifecycleConfig(
                    ReplicationSenderGroupLifecycleUtils.MESSAGE_HEADER_ID, messageHeaderId, 
                    encodeConfigIdKey, encodeConfigId),
            buildSenderLifecycleConfig(
                    ReplicationSenderGroupLifecycleUtils.REPLICATION_SENDER_ID, senderId, 
                    destinationIdKey, destinationId, 
                    sessionIdKey, sessionId),
            buildRemoteNodeSenderLifecycleConfig(
                    ReplicationSenderGroupLifecycleUtils.REMOTE_REPLICATION_NODE_ID, remoteNodeSenderId, 
                    encodeConfigIdKey, encodeConfigId,
                    ReplicationSenderGroupLifecycleUtils.MESSAGE_PACKER_ID, messagePackerId, 
                    ReplicationSenderGroupLifecycleUtils.MESSAGE_HEADER_ID, messageHeaderId, 
                    ReplicationSenderGroupLifecycleUtils.REPLICATION_SENDER_ID, senderId)
            );
    }
    
    public static Configuration<String> buildMessagePackerLifecycleConfig(
            String packerIdKey, String packerId, 
            String sessionIdKey, String sessionId) {
        // On a new session the listener sets it on the packer already built; the packer is not
        // rebuilt.
        Configuration<String> depConf = RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theSession, Session.class, 
                sessionIdKey, sessionId, null, 
                new Listener<GenericLifecycle.DependencyChange<MessagePacker, Session>>() {
                    @Override
                    public void handleEvent(
                            GenericLifecycle.DependencyChange<MessagePacker, Session> t) {
                        // Skipped while no packer exists yet; the dependency itself is passed on
                        // without a null check.
                        if (t.getService() != null) {
                            t.getService().setSession(t.getDependency());
                        }
                    }
                });
        // The factory takes the session entry from the dependency map and builds the packer around
        // it; the packer is published under MessagePacker's class name.
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[]{MessagePacker.class.getName()}, 
                packerIdKey, packerId, null, Arrays.asList(depConf), 
                new MapAdapter.MapValueAdapter(
                    theSession, 
                    new Adapter<Session, MessagePacker>() {
                        @Override
                        public MessagePacker adapt(Session s) {
                            return new MessagePacker(s);
                        }
                    })));
    }
    
    /**
     * The content type is read from the encode config's serializationContentType.
     */
    public static Configuration<String> buildMessageHeaderLifecycleConfig(
            String headerIdKey, String headerId, 
            String encodeConfigIdKey, String encodeConfigId) {
        Configuration<String> depConf = RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theEncodeConfig, Configuration.class, 
                encodeConfigIdKey, encodeConfigId, null, 
                new Listener<GenericLifecycle.DependencyChange<MessageHeaderAdapter, Configuration>>() {
                    @Override
                    public void handleEvent(
                            GenericLifecycle.DependencyChange<MessageHeaderAdapter, Configuration> t) {
                        // Both must be present, since contentType reads a property from the
                        // config.
                        if (t.getService() != null && t.getDependency() != null) {
                            t.getService().setContentType(contentType(t.getDependency()));
                        }
                    }
                });
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[]{MessageHeaderAdapter.class.getName()}, 
                headerIdKey, headerId, null, Arrays.asList(depConf), 
                new MapAdapter.MapValueAdapter(
                    theEncodeConfig, 
                    new Adapter<Configuration, MessageHeaderAdapter>() {
                        @Override
                        public MessageHeaderAdapter adapt(Configuration c) {
                            // The content type is fixed at build time from the config and changes
                            // only through the listener above.
                            return new MessageHeaderAdapter(contentType(c));
                        }
                    })));
    }
    
    private static String contentType(Configuration<String> c) {
        // Property of the encode config that names the content type.
        return c.getPropertyValue("serializationContentType");
    }
    
    public static Configuration<String> buildSenderLifecycleConfig(
            String senderIdKey, String senderId, 
            String destinationIdKey, String destinationId, 
            String sessionIdKey, String sessionId) {
        // Two dependencies, each with a listener that updates only its own field of the sender
        // already built, so a new destination keeps the current session and the reverse.
        List<Configuration<String>> deps = Arrays.asList(
                RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                    theDestination, Destination.class, 
                    destinationIdKey, destinationId, null, 
                    new Listener<GenericLifecycle.DependencyChange<JMSMessageSender, Destination>>() {
                        @Override
                        public void handleEvent(
                                GenericLifecycle.DependencyChange<JMSMessageSender, Destination> t) {
                            if (t.getService() != null) {
                                t.getService().setDestination(t.getDependency());
                            }
                        }
                    }),
                RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                    theSession, Session.class, 
                    sessionIdKey, sessionId, null, 
                    new Listener<GenericLifecycle.DependencyChange<JMSMessageSender, Session>>() {
                        @Override
                        public void handleEvent(
                                GenericLifecycle.DependencyChange<JMSMessageSender, Session> t) {
                            if (t.getService() != null) {
                                t.getService().setSession(t.getDependency());
                            }
                        }
                    })
            );
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[]{JMSMessageSender.class.getName()}, 
                senderIdKey, senderId, null, deps, 
                new Adapter<Map<String, Object>, JMSMessageSender>() {
                    @Override
                    public JMSMessageSender adapt(Map<String, Object> t) {
                        // Both entries are cast from the dependency map by their key names, so the
                        // map must hold a Session under theSession and a Destination under
                        // theDestination.
                        return new JMSMessageSender(
                                (Session) t.get(theSession), (Destination) t.get(theDestination));
                    }
                }));
    }
    
    /**
     * The node's chain holds the packer, header adapter and sender it is built with; those follow
     * their own dependencies in place.
     */
    public static <T, R extends IndexedRecord> Configuration<String> buildRemoteNodeSenderLifecycleConfig(
            String nodeIdKey, String nodeId, 
            String encodeConfigIdKey, String encodeConfigId,
            String packerIdKey, String packerId, 
            String headerIdKey, String headerId, 
            String senderIdKey, String senderId) {
        // All four listeners are null, so nothing pushes a changed dependency into a node already
        // built.
        List<Configuration<String>> deps = Arrays.asList(
                RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                    theEncodeConfig, Configuration.class, 
                    encodeConfigIdKey, encodeConfigId, null, null),
                RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                    thePacker, MessagePacker.class, 
                    packerIdKey, packerId, null, null),
                RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                    theHeader, MessageHeaderAdapter.class, 
                    headerIdKey, headerId, null, null),
                RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                    theSender, JMSMessageSender.class, 
                    senderIdKey, senderId, null, null)
            );
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[]{ConsumerNode.class.getName()}, 
                nodeIdKey, nodeId, null, deps, 
                new Adapter<Map<String, Object>, ConsumerNode>() {
                    @Override
                    public ConsumerNode<T> adapt(Map<String, Object> t) {
                        // Avro-encode the message into a stream, pack the stream into a
                        // BytesMessage, then set the message's header.
                        Adapter<T, BytesMessage> encoder = AdapterChain.builder(
                                EventBufferUtils.<T, R>streamEncoder(
                                        (Configuration<String>) t.get(theEncodeConfig)))
                                .attach((MessagePacker) t.get(thePacker))
                                .attach((MessageHeaderAdapter) t.get(theHeader))
                                .done();
                        // Each event goes through the encoder chain and the resulting BytesMessage
                        // reaches the JMS sender.
                        ConsumerNode<T> node = new DefaultConsumerNode<T>(
                                new ListenerChain(encoder, (JMSMessageSender) t.get(theSender)));
                        // Started before it is returned, so the node consumes as soon as it is
                        // published.
                        node.start();
                        return node;
                    }
                }, 
                new Listener<ConsumerNode>() {
                    @Override
                    public void handleEvent(ConsumerNode t) {
                        // Teardown stops the node; its packer, header adapter and sender are left
                        // to their own lifecycles.
                        t.stop();
                    }
                }));
    }
}
