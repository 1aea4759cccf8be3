package org.melvavik.demo.robot.replication;

import java.nio.ByteBuffer;
import java.util.List;

import org.jflux.api.core.Adapter;
import org.jflux.api.core.event.BasicEvent;
import org.jflux.api.core.event.Event;
import org.jflux.api.core.event.Header;
import org.jflux.avrogen.EventListRecord;
import org.jflux.avrogen.EventRecord;

/**
 * The receiving mirror of EventEncoder: turns an EventRecord into an event with the record's
 * header and the data decoded by the given decoder.
 *
 * @param <T> event data type
 */
public class EventDecoder<T> implements Adapter<EventRecord, Event<Header<String, Long>, T>> {
    /**
     * The decoder is given once and used for every record this adapter turns into an event.
     */
    private Adapter<ByteBuffer, T> myDecoder;
    
    public EventDecoder(Adapter<ByteBuffer, T> decoder) {
        myDecoder = decoder;
    }

    @Override
    public Event<Header<String, Long>, T> adapt(EventRecord record) {
        // The record's header becomes the event header as it is. Only the data bytes pass through
        // the decoder.
        return new BasicEvent<Header<String, Long>, T>(
                record.getHeader(), myDecoder.adapt(record.getData()));
    }
    
    /**
     * Splits an EventListRecord into its EventRecords.
     */
    public static class EventListDecoder implements Adapter<EventListRecord, List<EventRecord>> {
        @Override
        public List<EventRecord> adapt(EventListRecord records) {
            // Records are handed on with their own headers. The list record's header plays no part
            // here.
            return records.getData();
        }
    }
}
