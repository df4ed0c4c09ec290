// Stand-in for kotlinx.coroutines' RemoveReceiveOnCancel (kotlinx.coroutines, not served): takes the receiver off the channel when cancelled.
package r6;

public class b_2 {
    public final a_2 receiver;
    public final g_2 channel;

    public b_2(a_2 receiver, g_2 channel) {
        this.receiver = receiver;
        this.channel = channel;
    }
}
