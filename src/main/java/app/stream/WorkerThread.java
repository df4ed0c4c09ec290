/*
 * A thread that does one of two jobs, chosen by the constructor used. For a StreamState it calls
 * the reader's readFrames in a loop until the session stops. For a JmDNS instance it runs one
 * recovery under the given thread name.
 */
package app.stream;

import android.os.Message;
import android.util.Log;

import javax.jmdns.impl.JmDNSImpl;

public final class WorkerThread extends Thread {

    /**
     * 0 for the stream loop and 1 for JmDNS recovery, set by the constructor used.
     */
    public final int kind;

    public final Object target;

    public WorkerThread(StreamState target) {
        super();
        this.kind = 0;
        this.target = target;
    }

    public WorkerThread(JmDNSImpl target, String name) {
        super(name);
        this.kind = 1;
        this.target = target;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0: {
                ((StreamState)this.target).lastFpsTime = System.currentTimeMillis();
                // The loop ends once stop clears worker or active, or once the thread is
                // interrupted; each pass reads at most one 4096-byte chunk.
                while (((StreamState)this.target).worker != null && !isInterrupted() && ((StreamState)this.target).active) {
                    try {
                        ((StreamState)this.target).reader.readFrames();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An error is posted as what 0 only while the session is still active, so
                        // a failure caused by stop closing the reader is not reported; either way
                        // active is cleared and the loop ends.
                        if (((StreamState) this.target).active) {
                            Message msg = new Message();
                            msg.obj = e.getMessage();
                            msg.arg1 = ((StreamState)this.target).width;
                            msg.arg2 = ((StreamState)this.target).height;
                            msg.what = 0;
                            ((StreamState)this.target).handler.sendMessage(msg);
                        }
                        ((StreamState)this.target).active = false;
                    }
                }
                Log.i("Thread", "Exit!!!");
                break;
            }
            case 1:
                // JmDNS recovery: closing and reopening its multicast socket, dropping its cache
                // and re-registering the services are JmDNS's own (private) steps, which its
                // public recover() runs.
                JmDNSImpl discoverer = (JmDNSImpl) this.target;
                Log.w(discoverer.getName(), "RECOVERING");
                discoverer.recover();
                break;
            default:
                return;
        }
    }

}
