// Stand-in for kotlinx.coroutines' ReceiveHasNext (kotlinx.coroutines, not served): a receiver waiting for the next channel value.
package r6;

public class a_2 {
    public final Object iterator;
    public final p6.d_2 continuation;

    public a_2(Object iterator, p6.d_2 continuation) {
        this.iterator = iterator;
        this.continuation = continuation;
    }
}
