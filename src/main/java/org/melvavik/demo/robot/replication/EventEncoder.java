package org.melvavik.demo.robot.replication;

import java.nio.ByteBuffer;
import java.util.Map;

import org.jflux.api.core.Adapter;
import org.jflux.api.core.Source;
import org.jflux.api.core.event.Event;
import org.jflux.api.core.event.Header;
import org.jflux.avrogen.EventRecord;
import org.jflux.avrogen.HeaderRecord;

/**
 * Turns an event into an EventRecord: the event's header is copied into a HeaderRecord and its
 * data is encoded to bytes by the given encoder.
 *
 * @param <T> event data type
 */
public class EventEncoder<T> implements Adapter<Event<Header<String, Long>, T>, EventRecord> {
    private Adapter<T, ByteBuffer> myEncoder;
    
    public EventEncoder(Adapter<T, ByteBuffer> encoder) {
        myEncoder = encoder;
    }

    @Override
    public EventRecord adapt(Event<Header<String, Long>, T> event) {
        Header<String, Long> header = event.getHeader();
        // The four header fields are copied one by one in the order headerRecord takes them.
        return EventRecord.newBuilder()
                .setHeader(headerRecord(header.getSourceReference(), header.getEventType(), 
                        header.getTimestamp(), header.getHeaderProperties()))
                .setData(myEncoder.adapt(event.getData()))
                .build();
    }
    
    /**
     * Each value is a new header of one event type and source, stamped with the current time.
     */
    public static class HeaderRecordSource implements Source<HeaderRecord> {
        private String myEventKey;
        private String mySourceRef;
        private Map<String, String> myProperties;
        
        /**
         * The constructor takes the event key before the source reference. headerRecord takes them
         * the other way round, so getValue swaps them back.
         */
        public HeaderRecordSource(String eventKey, String sourceRef, Map<String, String> props) {
            myEventKey = eventKey;
            mySourceRef = sourceRef;
            myProperties = props;
        }

        @Override
        public HeaderRecord getValue() {
            // The timestamp is read at each call, so successive headers from one source differ in
            // time. The same properties map is passed to every header.
            return headerRecord(mySourceRef, myEventKey, 
                    System.currentTimeMillis(), myProperties);
        }
    }
    
    /**
     * The source reference comes before the event type. Callers passing two Strings must keep this
     * order.
     */
    private static HeaderRecord headerRecord(String sourceRef, String eventType, 
            long timestamp, Map<String, String> props) {
        return HeaderRecord.newBuilder()
                .setSourceReference(sourceRef)
                .setEventType(eventType)
                .setTimestamp(timestamp)
                .setHeaderProperties(props)
                .build();
    }
}
