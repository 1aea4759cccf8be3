package org.melvavik.demo.robot.replication.chain;

import org.jflux.api.core.Adapter;
import org.jflux.api.core.Listener;
import org.jflux.api.core.Notifier;
import org.jflux.api.core.node.ConsumerNode;
import org.jflux.api.core.node.Node;
import org.jflux.api.core.node.ProcessorNode;
import org.jflux.api.core.node.ProducerNode;

/**
 * Util functions for creating chain links.
 * 
 *
 */
public class ChainLinkUtils {
    
    /** 
     * Helper to create a chain link with notifying a ProducerNode and
     * listening to a ProcessorNode. 
     */
    public static <T> NodeChainLink<T, ProducerNode<T>, ProcessorNode<T, ?>> 
    producerProcessorLink(ProducerNode<T> producer, ProcessorNode<T, ?> processor) {
        return new NodeChainLink<>(producer, processor, 
                new ProducerNotifierAdapter<T>(), new ProcessorListenerAdapter<T>());
    }
    
    /** 
     * Helper to create a chain link with notifying a ProducerNode and
     * listening to a ConsumerNode. 
     */
    public static <T> NodeChainLink<T, ProducerNode<T>, ConsumerNode<T>> 
    producerConsumerLink(ProducerNode<T> producer, ConsumerNode<T> consumer) {
        return new NodeChainLink<>(producer, consumer, 
                new ProducerNotifierAdapter<T>(), new ConsumerListenerAdapter<T>());
    }
    
    /** 
     * Helper to create a chain link with notifying a ProcessorNode and
     * listening to a ConsumerNode.
     */
    public static <T> NodeChainLink<T, ProcessorNode<?, T>, ConsumerNode<T>>
    processorConsumerLink(ProcessorNode<?, T> processor, ConsumerNode<T> consumer) {
        return new NodeChainLink<>(processor, consumer, 
                new ProcessorNotifierAdapter<T>(), new ConsumerListenerAdapter<T>());
    }
    
    /** 
     * Helper to create a chain link with notifying a ProcessorNode and
     * listening to a ProcessorNode.
     */
    public static <T> NodeChainLink<T, ProcessorNode<?, T>, ProcessorNode<T, ?>> 
    processorLink(ProcessorNode<?, T> procA, ProcessorNode<T, ?> procB) {
        return new NodeChainLink<>(procA, procB, 
                new ProcessorNotifierAdapter<T>(), new ProcessorListenerAdapter<T>());
    }
    
    
    /**
     * Link between two Nodes.
     * 
     * @param <T> common type
     * @param <A> notifying node type
     * @param <B> listening node type
     */
    public static class NodeChainLink<T, A extends Node, B extends Node>
            extends ChainLink<T> {
        private A myNotifyingNode;
        private B myListeningNode;
        private Adapter<A, Notifier<T>> myAdapterA;
        private Adapter<B, Listener<T>> myAdapterB;

        /**
         * The super call adapts both nodes before any field is set, so the adapters must not
         * depend on this link. They are kept so that replacement nodes can be adapted later.
         */
        NodeChainLink(A notifying, B listening, 
                Adapter<A, Notifier<T>> adapterA, Adapter<B, Listener<T>> adapterB) {
            super(adapterA.adapt(notifying), adapterB.adapt(listening));
            myNotifyingNode = notifying;
            myListeningNode = listening;
            myAdapterA = adapterA;
            myAdapterB = adapterB;
        }
        
        /**
         * Replacing the node re-adapts it and relinks. Passing null leaves the current listener
         * attached to no notifier.
         */
        public void setNotifyingNode(A notifying) {
            myNotifyingNode = notifying;
            setNotifier(myAdapterA.adapt(myNotifyingNode));
        }
        
        public void setListeningNode(B listening) {
            myListeningNode = listening;
            setListener(myAdapterB.adapt(myListeningNode));
        }        
    }
    
    //adapts ProducerNode to a Notifier
    public static class ProducerNotifierAdapter<T> implements Adapter<ProducerNode<T>, Notifier<T>> {
        @Override
        public Notifier<T> adapt(ProducerNode<T> producer) {
            // A null node maps to null, so a link with a missing node stays unlinked instead of
            // failing.
            return (producer == null) ? null : producer.getNotifier();
        }
    }
    
    //adapts ProcessorNode to a Notifier
    public static class ProcessorNotifierAdapter<T> implements Adapter<ProcessorNode<?,T>, Notifier<T>> {
        @Override
        public Notifier<T> adapt(ProcessorNode<?,T> processor) {
            return (processor == null) ? null : processor.getNotifier();
        }
    }
    
    //adapts ProcessorNode to a Listener
    public static class ProcessorListenerAdapter<T> implements Adapter<ProcessorNode<T,?>, Listener<T>> {
        @Override
        public Listener<T> adapt(ProcessorNode<T,?> processor) {
            return (processor == null) ? null : processor.getListener();
        }
    }
    
    //adapts ConsumerNode to a Listener
    public static class ConsumerListenerAdapter<T> implements Adapter<ConsumerNode<T>, Listener<T>> {
        @Override
        public Listener<T> adapt(ConsumerNode<T> consumer) {
            return (consumer == null) ? null : consumer.getListener();
        }
    }
    
    /**
     * Common logic for above ChainLink classes.
     * @param <T> common type
     */
    public static class ChainLink<T> {
        /**
         * The listener is registered on the notifier only while both are non-null. Either being
         * null means the link is inactive.
         */
        private Notifier<T> myNotifier;
        private Listener<T> myListener;

        public ChainLink(Notifier<T> notifier, Listener<T> listener) {
            myNotifier = notifier;
            myListener = listener;
            // Linking starts in the constructor, so a link built from two present endpoints is
            // active at once.
            addListener();
        }

        public void setNotifier(Notifier<T> notifier) {
            // Unlinking before the swap is what removes the listener from the old notifier.
            // Without it, the old notifier would keep delivering to the listener. Passing the
            // current value removes and re-adds it.
            unlink();
            myNotifier = notifier;
            link();
        }

        public void setListener(Listener<T> listener) {
            // This follows the same order as setNotifier: detach from the current notifier first,
            // then register the new listener.
            unlink();
            myListener = listener;
            link();
        }

        /**
         * Both setters go through link and unlink, so overriding either one changes every swap.
         */
        protected void link() {
            addListener();
        }

        private void addListener() {
            // Either side being null makes this a no-op, which lets a link exist half-built while
            // one endpoint is absent.
            if (myListener == null || myNotifier == null) {
                return;
            }
            myNotifier.addListener(myListener);

        }

        protected void unlink() {
            removeListener();
        }

        private void removeListener() {
            if (myListener == null || myNotifier == null) {
                return;
            }
            myNotifier.removeListener(myListener);
        }
    }
}
