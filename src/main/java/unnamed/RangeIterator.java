package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/*
 * Iterates an arithmetic int progression from start to end (inclusive) by step.
 */
public final class RangeIterator implements Iterator, MappedMarker {
    public final int step;
    public final int last;
    public boolean hasMore;
    public int current;

    /**
     * When step points away from end the range is empty and hasMore starts false. Example: (1, 7,
     * 3) yields 1, 4, 7.
     */
    public RangeIterator(int start, int end, int step) {
        this.step = step;
        boolean nonEmpty;
        if (step > 0) {
            nonEmpty = start <= end;
        } else {
            nonEmpty = start >= end;
        }
        // last is the final value the steps reach, which is end only when they land on it.
        this.last = !nonEmpty ? end : end - (int) (((long) end - start) % step);
        this.hasMore = nonEmpty;
        this.current = !nonEmpty ? end : start;
    }

    @Override
    public boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public Object next() {
        int value = this.current;
        // Reaching last returns it once and clears hasMore. A further call throws.
        if (value == this.last) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.current = this.step + value;
        }
        return value;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
