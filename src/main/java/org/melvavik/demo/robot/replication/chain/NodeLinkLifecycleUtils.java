/*
 * Builds lifecycle configurations that create a ChainLinkUtils.NodeChainLink between a notifying
 * node and a listening node once both are available as dependencies. The four typed helpers pick
 * the node classes and adapters and pass them to nodeLinkLifecycleConfig, which builds one
 * dependency config per node and hands both to buildNodeLifecycleConfig. The dependency configs
 * are registered under two key constants, and the link factory reads its dependency map by those
 * same keys. Dependency-change listeners swap a node on an existing link, and the removal listener
 * nulls both nodes, which detaches the listener from the notifier.
 */
package org.melvavik.demo.robot.replication.chain;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.jflux.api.core.Adapter;
import org.jflux.api.core.Listener;
import org.jflux.api.core.Notifier;
import org.jflux.api.core.config.Configuration;
import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.Node;
import org.jflux.api.core.node.ProcessorNode;
import org.jflux.api.core.node.ProducerNode;
import org.jflux.impl.services.rk.lifecycle.config.GenericLifecycle;
import org.jflux.impl.services.rk.lifecycle.config.RKDependencyConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKLifecycleConfigUtils;
import org.jflux.impl.services.rk.lifecycle.config.RKManagedGroupConfigUtils;

/**
 * Util functions for creating nodeLink LifeCycles.
 * 
 *
 */
public class NodeLinkLifecycleUtils {
    /**
     * Dependency key for the notifying node: buildNotifyingDepConfig registers under it and the
     * link factory reads the dependency map with it, so both uses must keep the same value.
     */
    private static final String theNotifyingNode = "encodeConfig";
    /**
     * Dependency key for the listening node, shared in the same way by buildListeningDepConfig and
     * the link factory.
     */
    private static final String theListeningNode = "destination";
    /**
     * Property key under which each typed helper registers the link's id; it is passed as idKey to
     * nodeLinkLifecycleConfig.
     */
    public static final String PROP_NODE_LINK_ID = "nodeLinkId";
    
    /** 
     * Helper to create a chain link with a notifying ProducerNode and
     * a listening ConsumerNode. 
     */
    public static <T> Configuration<String> producerConsumerLinkLifecycleConfig(
            String id, Properties linkProps, 
            String notifyingNodeIdKey, String notifyingNodeId,
            Properties notifyingProps, String listeningNodeIdKey, 
            String listeningNodeId, Properties listeningProps) {
        // A producer only notifies and a consumer only listens, so this pairing uses the
        // producer's notifier and the consumer's listener.
        return nodeLinkLifecycleConfig(PROP_NODE_LINK_ID, id, linkProps, 
                ProducerNode.class, notifyingNodeIdKey, notifyingNodeId, notifyingProps,
                new ChainLinkUtils.ProducerNotifierAdapter(), 
                ConsumerNode.class, listeningNodeIdKey, listeningNodeId, listeningProps, 
                new ChainLinkUtils.ConsumerListenerAdapter());
    }
    
    /** 
     * Helper to create a chain link with a notifying ProducerNode and
     * a listening ProcessorNode. 
     */
    public static <T> Configuration<String> producerProcessorLinkLifecycleConfig(
            String id, Properties linkProps, 
            String notifyingNodeIdKey, String notifyingNodeId, Properties notifyingProps, 
            String listeningNodeIdKey, String listeningNodeId, Properties listeningProps) {
        // A processor can listen as well as notify; here it takes the listening side through its
        // listener.
        return nodeLinkLifecycleConfig(PROP_NODE_LINK_ID, id, linkProps, 
                ProducerNode.class, notifyingNodeIdKey, notifyingNodeId, notifyingProps,
                new ChainLinkUtils.ProducerNotifierAdapter(), 
                ProcessorNode.class, listeningNodeIdKey, listeningNodeId, listeningProps, 
                new ChainLinkUtils.ProcessorListenerAdapter());
    }
    
    /** 
     * Helper to create a chain link with a notifying ProcessorNode and
     * a listening ConsumerNode. 
     */
    public static <T> Configuration<String> processorConsumerLinkLifecycleConfig(
            String id, Properties linkProps, 
            String notifyingNodeIdKey, String notifyingNodeId, Properties notifyingProps,
            String listeningNodeIdKey, String listeningNodeId, Properties listeningProps) {
        // Here the processor takes the notifying side through its notifier, and the consumer
        // listens.
        return nodeLinkLifecycleConfig(PROP_NODE_LINK_ID, id, linkProps, 
                ProcessorNode.class, notifyingNodeIdKey, notifyingNodeId, notifyingProps,
                new ChainLinkUtils.ProcessorNotifierAdapter(), 
                ConsumerNode.class, listeningNodeIdKey, listeningNodeId, listeningProps, 
                new ChainLinkUtils.ConsumerListenerAdapter());
    }
    
    /** 
     * Helper to create a chain link with a notifying ProcessorNode and
     * a listening ProcessorNode. 
     */
    public static <T> Configuration<String> processorLinkLifecycleConfig(
            String id, Properties linkProps, 
            String notifyingNodeIdKey, String notifyingNodeId, Properties notifyingProps,
            String listeningNodeIdKey, String listeningNodeId, Properties listeningProps) {
        // Both ends are processors: the first contributes its notifier and the second its
        // listener.
        return nodeLinkLifecycleConfig(PROP_NODE_LINK_ID, id, linkProps, 
                ProcessorNode.class, notifyingNodeIdKey, notifyingNodeId, notifyingProps,
                new ChainLinkUtils.ProcessorNotifierAdapter(), 
                ProcessorNode.class, listeningNodeIdKey, listeningNodeId, listeningProps, 
                new ChainLinkUtils.ProcessorListenerAdapter());
    }
    
    /** Use GenericLifecycle to assemble a nodeLink from its dependencies. */
    public static <T, A extends Node, B extends Node> Configuration<String> nodeLinkLifecycleConfig(
            String idKey, String id, Properties linkProps,
            Class<A> notifyingNodeClass, String notifyingNodeIdKey, String notifyingNodeId, Properties notifyingProps,
            Adapter<A, Notifier<T>> adapterA,
            Class<B> listeningNodeClass, String listeningNodeIdKey, String listeningNodeId, Properties listeningProps,
            Adapter<B, Listener<T>> adapterB) {
        // Builds the notifying side's dependency config, which also wires later changes of that
        // node into the link.
        Configuration<String> notifyingDepConfig = buildNotifyingDepConfig(notifyingNodeClass, 
                notifyingNodeIdKey, notifyingNodeId, notifyingProps);
        // Builds the listening side's dependency config in the same way.
        Configuration<String> listeningDepConfig = buildListeningDepConfig(listeningNodeClass, 
                listeningNodeIdKey, listeningNodeId, listeningProps);
        // Both dependency configs go into one lifecycle, so the link is built from both nodes
        // together.
        return buildNodeLifecycleConfig(idKey, id, notifyingDepConfig, listeningDepConfig, linkProps, adapterA, adapterB);
    }
    
    /** Builds a self-building lifecycle that creates the link from both node dependencies and unlinks it on removal. */
    public static <T, A extends Node, B extends Node> Configuration<String> buildNodeLifecycleConfig(
            String linkIdKey, String linkId,
            Configuration<String> notifyingConfig, 
            Configuration<String> listeningConfig, 
            Properties linkProperties,
            final Adapter<A, Notifier<T>> adapterA,
            final Adapter<B, Listener<T>> adapterB) {
        
        
       // Registers the link under the NodeChainLink class name, with both dependency configs, a
       // factory that builds the link and a listener run on removal.
       Configuration<String> config = RKLifecycleConfigUtils.buildGenericLifecycleConfig(
                new String[] {ChainLinkUtils.NodeChainLink.class.getName()}, 
                linkIdKey, linkId,
                linkProperties,
                Arrays.asList(notifyingConfig, listeningConfig),
                new Adapter<Map<String, Object>, ChainLinkUtils.NodeChainLink>(){
                    @Override
                    public ChainLinkUtils.NodeChainLink adapt(Map<String, Object> dependencies) {
                        // Cast without a check: the value is whatever was registered under the
                        // notifying key, expected to be of the class given in notifyingNodeClass.
                        A notifyingNode = (A) dependencies.get(theNotifyingNode);
                        B listeningNode = (B) dependencies.get(theListeningNode);
                        // The ChainLink constructor adds the listener to the notifier right away,
                        // but only if both adapted values are non-null.
                        return new ChainLinkUtils.NodeChainLink(notifyingNode, listeningNode, adapterA, adapterB);
                    }
                },
                new Listener<ChainLinkUtils.NodeChainLink>(){

                    // Runs on removal and detaches the link so the notifier stops delivering to
                    // the listener.
                    @Override
                    public void handleEvent(ChainLinkUtils.NodeChainLink input) {
                        // setListener first removes the listener from the current notifier, and
                        // with a null listener link() adds nothing.
                        input.setListeningNode(null);
                        // The listener is already null here, so this unlink does nothing and only
                        // clears the notifier.
                        input.setNotifyingNode(null);
                    }
                });
        // The generic lifecycle config is passed through makeSelfBuildingLifecycle and that result
        // is returned.
        return RKManagedGroupConfigUtils.makeSelfBuildingLifecycle(config);
    }

    /** Dependency on the notifying node; swaps the link's notifying node when it changes. */
    public static <T, N extends Node> Configuration<String> buildNotifyingDepConfig(Class<N> nodeClass,
            String nodeIdKey, String nodeId, Properties props) {
        // Registers the notifying node under theNotifyingNode so the link factory can find it in
        // its dependency map.
        return RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theNotifyingNode, nodeClass,
                nodeIdKey, nodeId, props,
                new Listener<GenericLifecycle.DependencyChange<ChainLinkUtils.NodeChainLink<T, N, ?>, N>>(){

                    // Called when the notifying dependency changes on an already registered link.
                    @Override
                    public void handleEvent(GenericLifecycle.DependencyChange<ChainLinkUtils.NodeChainLink<T, N, ?>, N> input) {
                        ChainLinkUtils.NodeChainLink<T, N, ?> link = input.getService();
                        // With no link service there is nothing to update.
                        if(link == null){
                            return;
                        }
                        // setNotifyingNode removes the listener from the old notifier and adds it
                        // to the new one; a null dependency leaves the link detached.
                        link.setNotifyingNode(input.getDependency());
                    }
                 });
    }

    /** Dependency on the listening node; swaps the link's listening node when it changes. */
    public static <T, N extends Node> Configuration<String> buildListeningDepConfig(Class<N> nodeClass, 
            String nodeIdKey, String nodeId, Properties props) {
        // Registers the listening node under theListeningNode, matching the key the link factory
        // reads.
        return RKDependencyConfigUtils.buildLifecycleDependencyConfig(
                theListeningNode, nodeClass,
                nodeIdKey, nodeId, props,
                new Listener<GenericLifecycle.DependencyChange<ChainLinkUtils.NodeChainLink<T, ?, N>, N>>(){

                    // Called when the listening dependency changes on an already registered link.
                    @Override
                    public void handleEvent(GenericLifecycle.DependencyChange<ChainLinkUtils.NodeChainLink<T, ?, N>, N> input) {
                        ChainLinkUtils.NodeChainLink<T, ?, N> link = input.getService();
                        // With no link service there is nothing to update.
                        if(link == null){
                            return;
                        }
                        // setListeningNode removes the old listener from the notifier and then
                        // adds the new one; a null dependency leaves the link detached.
                        link.setListeningNode(input.getDependency());
                    }
                 });
    }
    
}
