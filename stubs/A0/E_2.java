/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package A0;

import java.util.ListIterator;

/** A read-only iterator over an unmodifiable list. */
public final class E_2<E> implements ListIterator<E> {
    private final ListIterator<E> inner;

    E_2(ListIterator<E> inner) {
        this.inner = inner;
    }

    public boolean hasNext() { return inner.hasNext(); }
    public E next() { return inner.next(); }
    public boolean hasPrevious() { return inner.hasPrevious(); }
    public E previous() { return inner.previous(); }
    public int nextIndex() { return inner.nextIndex(); }
    public int previousIndex() { return inner.previousIndex(); }
    public void remove() { throw new UnsupportedOperationException(); }
    public void set(E e) { throw new UnsupportedOperationException(); }
    public void add(E e) { throw new UnsupportedOperationException(); }
}
