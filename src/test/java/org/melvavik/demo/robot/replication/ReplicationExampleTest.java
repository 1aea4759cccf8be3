/*
 * Runs three values through the full sender-to-receiver pipeline and checks that each arrives in
 * sending order with event type "position" and source reference "robot".
 */
package org.melvavik.demo.robot.replication;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.jflux.api.core.event.Event;
import org.jflux.api.core.event.Header;
import org.junit.Test;

public class ReplicationExampleTest {
    @Test
    public void valuesGivenToTheSenderArriveDecodedInOrderAtTheReceiver() throws Exception {
        List<Double> values = Arrays.asList(1.5, 2.5, 3.5);
        List<Event<Header<String, Long>, Double>> received = 
                ReplicationExample.replicate(Hosts.start(), values);
        
        assertEquals(values.size(), received.size());
        // Comparing index by index makes the test fail on reordering as well as on loss.
        for (int i = 0; i < values.size(); i++) {
            assertEquals(values.get(i), received.get(i).getData());
            assertEquals("position", received.get(i).getHeader().getEventType());
            assertEquals("robot", received.get(i).getHeader().getSourceReference());
        }
    }
}
