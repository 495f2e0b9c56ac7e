/*
 * Lazily iterates a generated sequence: the first element comes from the source's start supplier
 * and each later one from its step, and a null result ends the sequence. hasNext and next share
 * fetchNext, so the element is computed once.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SequenceIterator implements Iterator, IteratorMarker {

   public Object current;
   /**
    * -2 means not started, -1 means an element was consumed and the next must be fetched, 0 means
    * exhausted and 1 means current holds an unread element.
    */
   public int state;

   public final SequenceSource source;

   public SequenceIterator(SequenceSource source) {
      this.source = source;
      this.state = -2;
   }

   public final void fetchNext() {
        Object first;
        if (state == -2) {
              first = this.source.start.get();
        } else {
              Transform next = this.source.next;
              Object previous = this.current;
              // Throws NullPointerException if the previous element is null.
              previous.getClass();
              first = ((Step)next.step).get();
        }
        this.current = first;
        this.state = first == null ? 0 : 1;
   }

   @Override
   public final boolean hasNext() {
        if (this.state < 0) {
             fetchNext();
        }
        if (this.state == 1) {
             return true;
        }
        return false;
   }

   @Override
   public final Object next() {
        if (this.state < 0) {
             fetchNext();
        }
        if (this.state == 0) {
              throw new NoSuchElementException();
        }
        Object res = this.current;
        res.getClass();
        // Marks the element consumed so the following call fetches from the step.
        this.state = -1;
        return res;
   }

   @Override
   public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
