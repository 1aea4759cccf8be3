/*
 * Derives namespaced ids and assembles lifecycle config lists for a replication sender group,
 * delegating the actual configs to other utility classes. id() turns every part name into
 * "<groupId>/ReplicationSenderGroup/<part>", so several groups can run side by side. Configs in
 * one group find each other because each method derives the same strings from the same groupId.
 * Separate methods cover the sender, the JMS destination, connection and session, the event buffer
 * in two variants, and a timed collector, and callers combine the lists they need.
 */
package org.melvavik.demo.robot.replication.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jflux.api.core.Source;
import org.jflux.api.core.config.Configuration;
import org.jflux.avrogen.EventListRecord;
import org.jflux.impl.messaging.rk.config.MessagingLifecycleGroupConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;
import org.jflux.impl.services.rk.osgi.OSGiUtils;
import org.osgi.framework.BundleContext;

public class ReplicationSenderGroupLifecycleUtils {
    /**
     * Class.toString gives "class org.jflux.avrogen.EventListRecord"; this string is the id of the
     * encode config the sender looks up.
     */
    public static final String EVENT_LIST_RECORD_ENCODE_CONFIG_FULL_ID =
            EventListRecord.class.toString();
    
    /**
     * Part names are never used on their own as ids; they pass through id(), or they serve as keys
     * where a method passes them raw.
     */
    public static final String REPLICATION_DESTINATION_ID = "replicationDestinationId";
    public static final String REPLICATION_CONNECTION_ID = "replicationConnectionId";
    public static final String REPLICATION_SESSION_ID = "replicationSessionId";
    public static final String MESSAGE_PACKER_ID = "messagePackerId";
    public static final String MESSAGE_HEADER_ID = "messageHeaderId";
    public static final String REMOTE_REPLICATION_NODE_ID = "replicationNodeSenderId";
    public static final String REPLICATION_SENDER_ID = "replicationSenderId";
    public static final String BUF_EVENT_FACTORY_ID = "bufEventFactoryId";
    public static final String BUF_EVENT_ENCODER_ID = "bufEventEncodeId";
    public static final String EVENT_COLLECTOR_ID = "eventCollectorId";    
    public static final String EVENT_BUFFER_TRACKER_ID = "eventBufferTrackerId";    
    public static final String LINK_SENDER_ID = "senderLinkId";
    public static final String LINK_COLLECTION_TIMER_ID = "collectionTimerLinkId"; 
    public static final String COLLECTION_TIMER_ID = "collectionTimerId"; 
    
    public static final String GROUP_TYPE = "ReplicationSenderGroup";
    /**
     * Example: id("g1", "replicationSenderId") gives
     * "g1/ReplicationSenderGroup/replicationSenderId".
     */
    private static final String theIdFormat = "%s/"+GROUP_TYPE+"/%s"; 
    public static
    String id(String groupId, String part) {
        return String.format(theIdFormat, groupId, part);
    }
    
    public static List<Configuration<String>> getReplicationSenderLifecycleConfigs(
            String groupId) {
        // The destination and session ids are derived the same way as in getJMSLifecycleConfigs,
        // so the sender binds to those services only when both calls use the same groupId.
        return ReplicationSenderLifecycleUtils.getLifecycleConfigs(
                "messagingSerializationConfig", 
                EVENT_LIST_RECORD_ENCODE_CONFIG_FULL_ID, 
                "destinationId", 
                id(groupId, REPLICATION_DESTINATION_ID), 
                "connectionId", 
                id(groupId, REPLICATION_SESSION_ID), 
                id(groupId, MESSAGE_PACKER_ID), 
                id(groupId, MESSAGE_HEADER_ID),
                id(groupId, REMOTE_REPLICATION_NODE_ID), 
                id(groupId, REPLICATION_SENDER_ID));
    }
    
    /**
     * The list holds destination, connection and session in that order. The session config
     * receives the same derived connection id that the connection config registers, which is how
     * the session finds its connection.
     */
    public static List<Configuration<String>> getJMSLifecycleConfigs(String groupId, 
            String destinationConfId, String connectionConfId) {
        List<Configuration<String>> l = new ArrayList<>();
        l.add(RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
                    MessagingLifecycleGroupConfigUtils.buildDestinationLifecycleConfig(
                        destinationConfId, id(groupId, REPLICATION_DESTINATION_ID))));
        l.add(RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
                    MessagingLifecycleGroupConfigUtils.buildConnectionLifecycleConfig(
                        connectionConfId, id(groupId, REPLICATION_CONNECTION_ID))));
        l.add(RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
                    MessagingLifecycleGroupConfigUtils.buildSessionLifecycleConfig(
                        id(groupId, REPLICATION_CONNECTION_ID), 
                        id(groupId, REPLICATION_SESSION_ID))));
        return l;
    }    
    
    /**
     * Buffer part ids are nested under eventBufferId; for example, with groupId "g1" and
     * eventBufferId "buf", the factory id is "g1/ReplicationSenderGroup/buf/bufEventFactoryId".
     * The raw eventBufferId and groupId are also passed through unchanged.
     */
    public static List<Configuration<String>> getReplicationBufferLifecycleConfigs(
            String groupId, String eventBufferId, 
            String encodeConfigId,
            Properties bufferProps, int bufferCapacity) {
        return EventBufferUtils.getLifecycleConfigs(
                "messagingSerializationConfig", 
                encodeConfigId, 
                id(groupId, eventBufferId+"/"+BUF_EVENT_FACTORY_ID), eventBufferId,
                groupId, 
                id(groupId, eventBufferId+"/"+BUF_EVENT_ENCODER_ID), eventBufferId, 
                bufferProps, bufferCapacity);
    }
    
    /**
     * Produces the same factory and encoder ids as getReplicationBufferLifecycleConfigs, but the
     * buffer's values come from a Source instead of properties and a capacity.
     */
    public static List<Configuration<String>> getAlternateReplicationBufferLifecycleConfigs(
            String groupId, String eventBufferId, 
            String encodeConfigId, Source valueSource) {
        return EventBufferUtils.getAlternateLifecycleConfigs(
                "messagingSerializationConfig", 
                encodeConfigId, 
                id(groupId, eventBufferId+"/"+BUF_EVENT_FACTORY_ID), eventBufferId,
                groupId, 
                id(groupId, eventBufferId+"/"+BUF_EVENT_ENCODER_ID), eventBufferId, 
                valueSource);
    }
    
    /**
     * The OSGi filter serviceGroupId=groupId limits the collector to services of this group. Some
     * part names go in raw as keys, next to their derived ids. The derived remote replication node
     * id matches the one in getReplicationSenderLifecycleConfigs, so the collector sends to that
     * group's sender node on the timer's initialDelay and period.
     */
    public static List<Configuration<String>> getCollectorLifecycleConfigs(
            String groupId, BundleContext context, Properties collectorProps, 
            long initialDelay, long period, Properties timerProps) {
        return CollectorLifecycleUtils.buildTimedCollector(
                context, 
                EVENT_COLLECTOR_ID, 
                id(groupId, EVENT_COLLECTOR_ID), 
                collectorProps, 
                EVENT_BUFFER_TRACKER_ID, 
                    id(groupId, EVENT_BUFFER_TRACKER_ID), 
                OSGiUtils.createFilter(
                        "serviceGroupId", groupId), 
                        LINK_SENDER_ID, 
                        REMOTE_REPLICATION_NODE_ID, 
                        id(groupId, REMOTE_REPLICATION_NODE_ID), 
                        LINK_COLLECTION_TIMER_ID, 
                        COLLECTION_TIMER_ID, 
                        id(groupId, COLLECTION_TIMER_ID),
                        initialDelay, period, timerProps);
    }
}
