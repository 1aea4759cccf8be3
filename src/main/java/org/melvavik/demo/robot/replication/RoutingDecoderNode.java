package org.melvavik.demo.robot.replication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jflux.api.core.Adapter;
import org.jflux.api.core.Listener;
import org.jflux.api.core.node.DefaultConsumerNode;
import org.jflux.avrogen.EventRecord;
import org.jflux.avrogen.HeaderRecord;

/**
 * Decodes each EventRecord with the decoder linked under the record's message class and hands the
 * event to the route linked under its event type. A record with no decoder or no route is dropped.
 */
public class RoutingDecoderNode extends DefaultConsumerNode<EventRecord> {
    /**
     * This is the header property naming the decoder key. Hosts.doubleRecord sets it to
     * Double.class.toString().
     */
    private static final String theMessageClassKey = "serializationMessageClass";
    
    private Routes myRoutes;
    
    public static RoutingDecoderNode makeDefault() {
        return new RoutingDecoderNode(new Routes());
    }
    
    private RoutingDecoderNode(Routes routes) {
        super(routes);
        myRoutes = routes;
    }
    
    private static class Routes implements Listener<EventRecord> {
        /**
         * Both maps are concurrent so links can change while records are handled.
         * ConcurrentHashMap rejects null keys and values, which is why RouterLink checks all three
         * parts before touching a map.
         */
        private Map<String, EventDecoder> myDecoders = new ConcurrentHashMap<>();
        private Map<String, Listener> myListeners = new ConcurrentHashMap<>();
        
        @Override
        public void handleEvent(EventRecord record) {
            HeaderRecord header = record.getHeader();
            Map<String, String> props = header.getHeaderProperties();
            // A missing properties map or message class means no decoder. The key is checked first
            // because ConcurrentHashMap.get(null) throws.
            String key = props == null ? null : props.get(theMessageClassKey);
            EventDecoder decoder = key == null ? null : myDecoders.get(key);
            Listener listener = myListeners.get(header.getEventType());
            // Records without both a decoder and a route are dropped with no notice.
            if (decoder == null || listener == null) {
                return;
            }
            listener.handleEvent(decoder.adapt(record));
        }
    }
    
    /**
     * Holds one entry of a router's map while the router, key and value are all present. Each
     * setter takes the entry out before the change and puts it back after.
     */
    abstract static class RouterLink<V> {
        private RoutingDecoderNode myRouter;
        private String myKey;
        private V myValue;
        
        RouterLink(RoutingDecoderNode router, String key, V value) {
            myRouter = router;
            myKey = key;
            myValue = value;
            // The link is made at construction if router, key and value are all non-null.
            link();
        }
        
        abstract Map<String, V> entries(Routes routes);
        
        public void setRoutingDecoder(RoutingDecoderNode router) {
            unlink();
            myRouter = router;
            link();
        }
        
        /**
         * The entry is removed under the old key before the new one is put, so a changed key
         * leaves no stale entry.
         */
        void setEntry(String key, V value) {
            unlink();
            myKey = key;
            myValue = value;
            link();
        }
        
        private void link() {
            if (myRouter != null && myKey != null && myValue != null) {
                // put overwrites an entry from another link under the same key, so the last link
                // made wins.
                entries(myRouter.myRoutes).put(myKey, myValue);
            }
        }
        
        public void unlink() {
            if (myRouter != null && myKey != null && myValue != null) {
                // The two-argument remove only removes the entry while it still maps to this
                // link's value. An entry another link put under the same key survives.
                entries(myRouter.myRoutes).remove(myKey, myValue);
            }
        }
    }
    
    /**
     * While linked, records whose message class is key are decoded with decoder.
     */
    public static class DecoderLink extends RouterLink<EventDecoder> {
        public DecoderLink(RoutingDecoderNode router, String key, Adapter decoder) {
            super(router, key, eventDecoder(decoder));
        }
        
        public void setDecoder(String key, Adapter decoder) {
            setEntry(key, eventDecoder(decoder));
        }
        
        /**
         * Each call wraps the adapter in a new EventDecoder, so remove(key, value) matches only
         * this link's own wrapper.
         */
        private static EventDecoder eventDecoder(Adapter decoder) {
            // A null decoder leaves the link holding nothing, so no entry is made.
            return decoder == null ? null : new EventDecoder(decoder);
        }

        @Override
        Map<String, EventDecoder> entries(Routes routes) {
            return routes.myDecoders;
        }
    }
    
    /**
     * While linked, decoded events of event type routeKey go to listener.
     */
    public static class EventRouteLink extends RouterLink<Listener> {
        public EventRouteLink(RoutingDecoderNode router, String routeKey, Listener listener) {
            super(router, routeKey, listener);
        }
        
        public void setRoute(String routeKey, Listener listener) {
            setEntry(routeKey, listener);
        }

        @Override
        Map<String, Listener> entries(Routes routes) {
            return routes.myListeners;
        }
    }
}
