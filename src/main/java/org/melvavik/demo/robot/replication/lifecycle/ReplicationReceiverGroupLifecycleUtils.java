/*
 * Names and builds lifecycle configs for a replication receiver group: the receiver, list decoder,
 * router and the links between them, plus the JMS destination, connection and session they use.
 * Every component id is scoped to a group by id(), so several groups can coexist without clashing
 * ids. The JMS configs register a destination, a connection, and then a session built on that same
 * group's connection id, and the receiver configs and the decoder and route links refer to these
 * group-scoped ids.
 */
package org.melvavik.demo.robot.replication.lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.jflux.api.core.config.Configuration;
import org.jflux.impl.messaging.rk.config.MessagingLifecycleGroupConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;

public class ReplicationReceiverGroupLifecycleUtils {
    
    // components
    //---- messaging
    public static final String REPLICATION_DESTINATION_ID = "replicationDestinationId";
    public static final String REPLICATION_CONNECTION_ID = "replicationConnectionId";
    public static final String REPLICATION_SESSION_ID = "replicationSessionId";
    //---- router
    public static final String REPLICATION_ROUTER_ID = "replicationRouterId";
    //---- list decoder
    public static final String EVENT_LIST_DECODER_ID = "eventListDecoderId";
    //---- receiver
    public static final String REPLICATION_RECEIVER_ID = "replicationReceiverId";
    
    // links & actions
    public static final String RECEIVER_LIST_DECODER_LINK_ID = "receiverListDecoderLinkId";
    //---- router links
    public static final String LIST_DECODER_ROUTER_LINK_ID = "listDecoderRouterLinkId";
    public static final String LINK_DECODER_ID = "decoderLinkId";
    public static final String LINK_ROUTE_ID = "routeLinkId";
    
    // other
    public static final String GROUP_TYPE = "ReplicationReceiverGroup";
    
    /**
     * Yields "<groupId>/ReplicationReceiverGroup/<part>".
     */
    private static final String theIdFormat = "%s/"+GROUP_TYPE+"/%s";
    
    /**
     * id("g1", REPLICATION_ROUTER_ID) gives "g1/ReplicationReceiverGroup/replicationRouterId"; a
     * null groupId is formatted as "null".
     */
    public static String id(String groupId, String part) {
        return String.format(theIdFormat, groupId, part);
    }

    /**
     * Each constant serves both as the id key and as the last segment of the group-scoped id it is
     * paired with.
     */
    public static List<Configuration<String>> getReplicationReceiverLifecycleConfigs(
            String groupId) {
        return ReplicationReceiverLifecycleUtils.getLifecycleConfigs(
            REPLICATION_ROUTER_ID, id(groupId, REPLICATION_ROUTER_ID), 
            EVENT_LIST_DECODER_ID, id(groupId, EVENT_LIST_DECODER_ID), 
            REPLICATION_RECEIVER_ID, id(groupId, REPLICATION_RECEIVER_ID),
            "destinationId", id(groupId, REPLICATION_DESTINATION_ID),
            "connectionId", id(groupId, REPLICATION_SESSION_ID),
            id(groupId, RECEIVER_LIST_DECODER_LINK_ID),
            id(groupId, LIST_DECODER_ROUTER_LINK_ID)
        );
    }
    
    /**
     * destinationConfId and connectionConfId identify existing configuration services, while the
     * destination and connection built from them get group-scoped ids.
     */
    public static List<Configuration<String>> getJMSLifecycleConfigs(
            String groupId, String destinationConfId, String connectionConfId) {
        List<Configuration<String>> configs = new ArrayList<Configuration<String>>();
        configs.add(RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            MessagingLifecycleGroupConfigUtils.buildDestinationLifecycleConfig(
                destinationConfId, id(groupId, REPLICATION_DESTINATION_ID))
        ));
        configs.add(RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            MessagingLifecycleGroupConfigUtils.buildConnectionLifecycleConfig(
                connectionConfId, id(groupId, REPLICATION_CONNECTION_ID))
        ));
        
        // The session is built on this group's connection id, so it depends on the connection
        // config added just before it.
        configs.add(RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            MessagingLifecycleGroupConfigUtils.buildSessionLifecycleConfig(
                id(groupId, REPLICATION_CONNECTION_ID), id(groupId, REPLICATION_SESSION_ID))
        ));
        return configs;
    }
    
    /**
     * Each decoderId gets its own link id, e.g. "g1/ReplicationReceiverGroup/decoderLinkId/d1",
     * and the link ties that decoder to the group's router using the encoding configuration found
     * under "messagingSerializationConfig".
     */
    public static Configuration<String> getReplicationDecoderLinkLifecycleConfig(
            String groupId, String decoderId, String encodeConfigId) {
        return ReplicationReceiverLifecycleUtils.buildDecoderRouteLinkLifecycleConfig(
                LINK_DECODER_ID, id(groupId, LINK_DECODER_ID+"/"+decoderId),
                REPLICATION_ROUTER_ID, id(groupId, REPLICATION_ROUTER_ID),
                "messagingSerializationConfig", encodeConfigId
        );
    }
    
    /**
     * The link id ends in routeLinkId plus linkId, e.g.
     * "g1/ReplicationReceiverGroup/routeLinkId/arm"; the link carries events from the group's
     * router to the consumer under routingKey.
     */
    public static Configuration<String> getReplicationRouteLinkLifecycleConfig(
            String groupId, String linkId, String routingKey, 
                String consumerIdKey, String consumerId) {
        return ReplicationReceiverLifecycleUtils.buildEventRouteLinkLifecycleConfig(
                LINK_DECODER_ID, id(groupId, LINK_ROUTE_ID+"/"+linkId),
                REPLICATION_ROUTER_ID, id(groupId, REPLICATION_ROUTER_ID),
                consumerIdKey, consumerId,
                routingKey
        );
    }
}
