/*
 * Joins the record lists of a changing set of sources into one EventListRecord, both when pulled
 * through getValue and whenever any input reaches the node's listener. The node's adapter and the
 * collector share one copy-on-write source list, so a source added or removed by addSource or
 * removeSource shows up in the next collection either way. The nested EventBufferTracker keeps
 * that list in step with the EventBuffer services in OSGi: it adds a buffer's record source when
 * the service appears and removes it when the service goes. Each collection stamps a fresh header
 * from one static header source.
 */
package org.melvavik.demo.robot.replication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jflux.api.core.Adapter;
import org.jflux.api.core.Source;
import org.jflux.api.core.node.DefaultProcessorNode;
import org.jflux.api.data.blend.DataCollector;
import org.jflux.avrogen.EventListRecord;
import org.jflux.avrogen.EventRecord;
import org.jflux.avrogen.HeaderRecord;
import org.melvavik.demo.robot.replication.lifecycle.EventBufferUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Gathers the records of all its sources into one EventListRecord. Any input to its listener is
 * only a trigger: each one notifies the current collection.
 */
public class EventListCollector extends DefaultProcessorNode<Object, EventListRecord>
        implements DataCollector<List<EventRecord>, EventListRecord> {
    /**
     * Shared by every collector; each getValue builds a new header with the current time,
     * EventListRecord's class name as event type, this class's name as source reference and null
     * properties.
     */
    private static final Source<HeaderRecord> theHeaderSource = 
            new EventEncoder.HeaderRecordSource(EventListRecord.class.getName(), 
                    EventListCollector.class.getName(), null);
    
    /**
     * The same list object the node's adapter captured, so changes made here also change what the
     * listener path emits.
     */
    private List<Source<List<EventRecord>>> mySources;
    
    /**
     * The collector comes back started, so it passes events as soon as it is linked.
     */
    public static EventListCollector buildDefault() {
        // A copy-on-write list lets a collection iterate a fixed snapshot while a tracker thread
        // adds or removes sources at the same time.
        EventListCollector collector = new EventListCollector(
                new CopyOnWriteArrayList<Source<List<EventRecord>>>());
        collector.start();
        return collector;
    }
    
    /**
     * The adapter captures the sources parameter rather than the field, because it is created
     * inside the super call, before mySources is assigned.
     */
    private EventListCollector(final List<Source<List<EventRecord>>> sources) {
        super(new Adapter<Object, EventListRecord>() {
            @Override
            public EventListRecord adapt(Object trigger) {
                // The trigger value is ignored; only its arrival matters.
                return collect(sources);
            }
        });
        mySources = sources;
    }
    
    private static EventListRecord collect(List<Source<List<EventRecord>>> sources) {
        // Concatenates each source's records in list order: sources yielding 2 and then 3 records
        // give 5, the first source's first. No sources give a record with an empty data list.
        List<EventRecord> records = new ArrayList<>();
        for (Source<List<EventRecord>> source : sources) {
            records.addAll(source.getValue());
        }
        return EventListRecord.newBuilder()
                .setHeader(theHeaderSource.getValue())
                .setData(records)
                .build();
    }

    @Override
    public EventListRecord getValue() {
        return collect(mySources);
    }

    @Override
    public void addSource(Source<List<EventRecord>> source) {
        mySources.add(source);
    }

    @Override
    public void removeSource(Source<List<EventRecord>> source) {
        // List.remove matches by equals, so this takes effect only for a source equal to one added
        // earlier.
        mySources.remove(source);
    }
    
    /**
     * Adds the record source of each matching EventBuffer to the collector while the buffer is
     * registered.
     */
    public static class EventBufferTracker 
            extends ServiceTracker<EventBufferUtils.EventBuffer, EventBufferUtils.EventBuffer> {
        private EventListCollector myCollector;
        
        public EventBufferTracker(BundleContext context, 
                String bufferFilterString, EventListCollector collector) {
            // With a null customizer the tracker calls its own addingService and removedService
            // overrides below.
            super(context, filter(bufferFilterString), null);
            myCollector = collector;
        }
        
        private static Filter filter(String bufferFilterString) {
            try {
                // The caller's filter must itself be a parenthesized filter: "(bufferId=a)" yields
                // "(&(objectClass=...EventBuffer)(bufferId=a))".
                return FrameworkUtil.createFilter("(&(" + Constants.OBJECTCLASS + "=" 
                        + EventBufferUtils.EventBuffer.class.getName() + ")" 
                        + bufferFilterString + ")");
            } catch (InvalidSyntaxException ex) {
                // A bad filter fails the constructor with an unchecked exception instead of a
                // checked one.
                throw new IllegalArgumentException(ex);
            }
        }

        @Override
        public EventBufferUtils.EventBuffer addingService(
                ServiceReference<EventBufferUtils.EventBuffer> reference) {
            EventBufferUtils.EventBuffer buffer = super.addingService(reference);
            // The buffer is returned so the tracker keeps tracking it and later calls
            // removedService for it.
            myCollector.addSource(buffer.getRecordValues());
            return buffer;
        }

        @Override
        public void removedService(ServiceReference<EventBufferUtils.EventBuffer> reference, 
                EventBufferUtils.EventBuffer buffer) {
            // The source is dropped before super.removedService releases the service object.
            myCollector.removeSource(buffer.getRecordValues());
            super.removedService(reference, buffer);
        }
        
        /**
         * Nothing is tracked until start; stop closes the tracker, which calls removedService for
         * each buffer still tracked.
         */
        public void start() {
            open();
        }
        
        public void stop() {
            close();
        }
    }
}
