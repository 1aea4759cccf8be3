/*
 * Builds the managed-lifecycle configurations for a timed event collector: an EventListCollector
 * service, a buffer tracker that feeds it, a link from the collector to a sender node, a heartbeat
 * timer node, and a link from the timer into the collector. buildTimedCollector gathers all five
 * into one list. Each config registers its service under an id key and id, and the tracker and
 * links find the collector and timer through those same pairs, so callers must pass matching
 * collectorIdKey/collectorId and timerNodeIdKey/timerNodeId everywhere. The tracker and the timer
 * are started when built and stopped by their teardown listeners.
 */
package org.melvavik.demo.robot.replication.lifecycle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jflux.api.core.Adapter;
import org.jflux.api.core.Listener;
import org.jflux.api.core.Source;
import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.node.Node;
import org.jflux.api.core.node.ProcessorNode;
import org.jflux.api.core.node.ProducerNode;
import org.jflux.api.core.util.DefaultSource;
import org.jflux.api.core.util.MapAdapter;
import org.jflux.api.data.blend.DataCollector;
import org.jflux.api.schedule.HeartbeatNode;
import org.jflux.impl.services.rk.lifecycle.config.RKDependencyConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKLifecycleConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;
import org.osgi.framework.BundleContext;
import org.melvavik.demo.robot.replication.EventListCollector;
import org.melvavik.demo.robot.replication.chain.NodeLinkLifecycleUtils;

public class CollectorLifecycleUtils {
    /**
     * Dependency name under which the resolved collector appears in the map handed to the tracker
     * adapter; MapValueAdapter reads it back by this same key, so both uses must stay equal.
     */
    private static final String theCollector = "encodeConfig";
    
    
    /**
     * The collector ids are shared by the collector, tracker and sender link, and the timer ids by
     * the timer and trigger link, which is how the five services find each other. The result is
     * the fixed-size list from Arrays.asList.
     */
    public static List<Configuration<String>> buildTimedCollector(BundleContext context,
            String collectorIdKey, String collectorId, Properties collectorProps,
                String trackerIdKey, String trackerId, String bufferFilterString, 
                    String senderLinkId, String senderNodeIdKey, String senderNodeId,
                String timerlinkId, String timerNodeIdKey, String timerNodeId,
            long initialDelay, long period, Properties timerProps) {
        return Arrays.asList(
            buildEventCollectorLifecycleConfig(
                collectorIdKey, collectorId, collectorProps),
            buildBufferTrackerLifecycleConfig(context,
                collectorIdKey, collectorId, 
                trackerIdKey, trackerId, bufferFilterString),
            buildSenderLinkLifecycleConfig(senderLinkId, 
                collectorIdKey, collectorId, 
                senderNodeIdKey, senderNodeId),
            buildIntervalTimerLifecycleConfig(
                timerNodeIdKey, timerNodeId, 
                initialDelay, period, timerProps),
            buildCollectionTriggerLinkLifecycleConfig(timerlinkId, 
                timerNodeIdKey, timerNodeId, 
                collectorIdKey, collectorId)
        );
    }
    
    /**
     * The collector is published under three interface names, so links can find it as a
     * ProcessorNode, the tracker as an EventListCollector, and other code as a DataCollector.
     */
    public static Configuration<String> buildEventCollectorLifecycleConfig(
            String collectorIdKey, String collectorId, Properties props) {
        String[] classNames = new String[] {
            ProcessorNode.class.getName(),
            EventListCollector.class.getName(),
            DataCollector.class.getName()
        };
        // A null props is replaced by a new Properties; a caller's non-null Properties object is
        // changed in place by the put that follows.
        if (props == null) {
            props = new Properties();
        }
        // Putting the id into the registration properties lets dependency filters on
        // collectorIdKey=collectorId match this service.
        props.put(collectorIdKey, collectorId);
        return RKManagedGroupConfigUtils.makeSimpleSelfBuildingLifecycle(
            classNames, EventListCollector.buildDefault(), 
                collectorIdKey, collectorId, props);
    }
    
    /**
     * The tracker depends on the EventListCollector whose collectorIdKey property equals
     * collectorId; once that collector is available, the adapter builds a tracker bound to it
     * using bufferFilterString, and the listener stops the tracker on teardown.
     */
    public static Configuration<String> buildBufferTrackerLifecycleConfig(
            final BundleContext context,
            String collectorIdKey, String collectorId, 
            String trackerIdKey, String trackerId, final String bufferFilterString) {
        Configuration<String> depConf = RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theCollector, EventListCollector.class, 
                collectorIdKey, collectorId,
                null, null);
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[] {EventListCollector.EventBufferTracker.class.getName()},
                trackerIdKey, trackerId,
                null, 
                Arrays.asList(depConf),
                new MapAdapter.MapValueAdapter(
                    theCollector, 
                    new Adapter<EventListCollector, EventListCollector.EventBufferTracker>() {
                        @Override
                        public EventListCollector.EventBufferTracker adapt(
                                EventListCollector collector) {
                            EventListCollector.EventBufferTracker tracker =
                                new EventListCollector.EventBufferTracker(
                                    context, bufferFilterString, collector);
                            // Started before it is returned, so the tracker is already running
                            // when published; the stop in the teardown listener is its
                            // counterpart.
                            tracker.start();
                            return tracker;
                        }
                    }
                ),
                new Listener<EventListCollector.EventBufferTracker>() {
                    @Override
                    public void handleEvent(
                            EventListCollector.EventBufferTracker input) {
                        input.stop();
                    }
                }
            )
        );
    }

    /**
     * Links the collector, as the processor side, to the sender node, as the consumer side, so the
     * collector's output goes to the sender.
     */
    public static Configuration<String> buildSenderLinkLifecycleConfig(
            String linkId, 
            String collectorIdKey, String collectorId, 
            String senderNodeIdKey, String senderNodeId) {
        return NodeLinkLifecycleUtils.processorConsumerLinkLifecycleConfig(linkId, null,
                collectorIdKey, collectorId, null, 
                senderNodeIdKey, senderNodeId, null);
    }
    
    /**
     * Links the producer node, such as the heartbeat timer, into the collector, so each value the
     * producer emits becomes collector input.
     */
    public static Configuration<String> buildCollectionTriggerLinkLifecycleConfig(
            String linkId, 
            String producerNodeIdKey, String producerNodeId, 
            String collectorIdKey, String collectorId) {
        return NodeLinkLifecycleUtils.producerProcessorLinkLifecycleConfig(linkId, null, 
                producerNodeIdKey, producerNodeId, null, 
                collectorIdKey, collectorId, null);
    }
    
    /**
     * The timer is published as HeartbeatNode, ProducerNode and Node and has an empty dependency
     * list, so it is built without waiting on other services. A null messageSource makes it emit a
     * DefaultSource wrapping a plain Object.
     */
    public static Configuration<String> buildIntervalTimerLifecycleConfig(
            String timerIdKey, String timerId,
            final long initialDelay, final long period,
            final Source messageSource, 
            Properties props) {
        String[] classNames = new String[] {
            HeartbeatNode.class.getName(),
            ProducerNode.class.getName(),
            Node.class.getName()
        };
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(
            RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                classNames,
                timerIdKey, timerId,
                props, 
                Collections.EMPTY_LIST,
                new Adapter<Map<String, Object>, HeartbeatNode>() {
                    @Override
                    public HeartbeatNode adapt(Map<String, Object> config) {
                        // Delay and period are read as milliseconds: initialDelay 1000 and period
                        // 500 mean a first beat after one second, then one every half second.
                        HeartbeatNode heartbeat = new HeartbeatNode(
                            messageSource != null ? messageSource : new DefaultSource(new Object()), 
                            initialDelay, period, TimeUnit.MILLISECONDS
                        );
                        heartbeat.start();
                        return heartbeat;
                    }
                },
                new Listener<HeartbeatNode>() {
                    @Override
                    public void handleEvent(HeartbeatNode input) {
                        input.stop();
                    }
                }
            )
        );
    }

    /**
     * Passes a null messageSource, so the timer falls back to the DefaultSource wrapping a plain
     * Object.
     */
    public static Configuration<String> buildIntervalTimerLifecycleConfig(
            String timerIdKey, String timerId,
            long initialDelay, long period,
            Properties props) {
        return buildIntervalTimerLifecycleConfig(
            timerIdKey, timerId,
            initialDelay, period,
            null,
            props);
    }
}
