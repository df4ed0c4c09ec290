package m0;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holder of a counter (b) that a task raises while its Runnable runs on the UI thread.
 */
public final class c_2 {
    public final Object b = new AtomicInteger();
}
