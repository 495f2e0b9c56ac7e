/*
 * Unit-tests three helpers directly, with no Android runtime: MapBackedRegistry's insert, lookup
 * and removal; RangeIterator's stopping rule for positive and negative steps; and SequenceIterator
 * over a SequenceSource whose start supplier returns null.
 */
package ru.calrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import unnamed.MapBackedRegistry;
import unnamed.RangeIterator;
import unnamed.SequenceIterator;
import unnamed.SequenceSource;

/** The inlined collection helpers no job reaches today: the registry's index and the iterators' ends. */
public class IteratorsAndRegistryTest {
    @Test
    public void registryFindsWhatItAddedAndKeepsTheFirstValue() {
        MapBackedRegistry registry = new MapBackedRegistry();
        // putIfAbsent gives null for a new key, and for an existing key gives back the kept value
        // 1, leaving it in place.
        assertNull(registry.putIfAbsent("observer", 1));
        assertEquals(1, registry.putIfAbsent("observer", 2));
        assertEquals(1, registry.getEntry("observer").value);
        assertEquals(1, registry.removeEntry("observer"));
        assertNull(registry.getEntry("observer"));
    }

    @Test
    public void rangesStopAtTheLastStepInsideTheEnd() {
        // From 1 by 3: 1, 4, 7; the next value, 10, lies past 8.
        assertEquals(List.of(1, 4, 7), drain(new RangeIterator(1, 8, 3)));
        // With step -3 it counts down, 8, 5, 2, and stops before -1.
        assertEquals(List.of(8, 5, 2), drain(new RangeIterator(8, 1, -3)));
        // An end of 7 still yields 7, so the end is inclusive.
        assertEquals(List.of(1, 4, 7), drain(new RangeIterator(1, 7, 3)));
    }

    @Test
    public void sequenceWhoseSourceGivesNullIsEmpty() {
        SequenceSource source = new SequenceSource();
        source.start = () -> null;
        assertFalse(new SequenceIterator(source).hasNext());
    }

    private static List<Object> drain(RangeIterator range) {
        List<Object> out = new ArrayList<>();
        // The cap of ten keeps a range that never ends from hanging the test.
        for (int i = 0; range.hasNext() && i < 10; i++) out.add(range.next());
        return out;
    }
}
