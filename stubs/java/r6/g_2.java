// Stand-in for a kotlinx.coroutines channel (kotlinx.coroutines, not served): values are polled (g), waiting receivers are enqueued (e) under lock d.
package r6;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class g_2 {
    public final ReentrantLock d = new ReentrantLock();
    public final ArrayDeque<Object> values = new ArrayDeque<>();
    public final ArrayList<Object> receivers = new ArrayList<>();

    /** Enqueues a waiting receiver; false when a value is there to take instead. */
    public boolean e(Object receiver) {
        if (!values.isEmpty()) return false;
        receivers.add(receiver);
        return true;
    }

    public Object g() {
        d.lock();
        try {
            return values.isEmpty() ? d_2.d : values.poll();
        } finally {
            d.unlock();
        }
    }
}
