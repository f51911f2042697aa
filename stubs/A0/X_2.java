/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package A0;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

/** An unmodifiable list. */
public class X_2<E> extends AbstractList<E> {
    private final ArrayList<E> items;

    public X_2(Collection<? extends E> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E_2<E> listIterator(int index) {
        return new E_2<>(super.listIterator(index));
    }
}
