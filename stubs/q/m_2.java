/* Stand-in for the media-player library, which no registry here serves: it keeps what the app tells it and decodes and renders nothing. */
package q;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A set of listeners with a queue of events that flush delivers to each of them. */
public final class m_2<T> {
    public interface Event<T> {
        void invoke(T listener);
    }

    public final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();
    public final List<Event<T>> queued = new ArrayList<>();
    public boolean released;

    public void a(T listener) {
        if (!released && listener != null) listeners.add(listener);
    }

    /** Queues an event under its flag. */
    public void c(int flag, Event<T> event) {
        queued.add(event);
    }

    /** Delivers the queued events in order. */
    public void b() {
        List<Event<T>> events = new ArrayList<>(queued);
        queued.clear();
        for (Event<T> event : events) {
            for (T listener : listeners) event.invoke(listener);
        }
    }

    public void e(int flag, Event<T> event) {
        c(flag, event);
        b();
    }

    public void d() {
        listeners.clear();
        queued.clear();
        released = true;
    }
}
