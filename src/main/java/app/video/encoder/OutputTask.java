package app.video.encoder;

public final class OutputTask implements Runnable {
    @Override
    public final void run() {
        // Each mode waits for the encoder's signal and drains its output until it stops running.
        switch (mode) {
            // Mode 0 drains Annex B output. Any other mode drains AV1 output.
            case 0:
                while (owner.running) {
                    synchronized (owner.lock) {
                        // Checked under the lock that stop() notifies on, so a stop between the
                        // loop test and wait() is not missed.
                        if (!owner.running) break;
                        try {
                            // An interrupt ends the loop, and the encoder is still released below.
                            owner.lock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }

                    // running is checked again after waking, so a stop signal does not trigger one
                    // more drain.
                    if (owner.running) {
                        try {
                            HwVideoEncoder.drainAnnexB(owner);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This thread always releases the encoder once its loop ends.
                HwVideoEncoder.releaseEncoder(owner);
                break;

            default:
                while (owner.running) {
                    synchronized(owner.lock) {
                        if (!owner.running) break;
                        try { owner.lock.wait(); } catch (InterruptedException ex) { break; }
                    }
                    if (owner.running) {
                        try { HwVideoEncoder.drainAv1Output(owner); } catch (Exception ex) { ex.printStackTrace(); }
                    }
                }
                HwVideoEncoder.releaseEncoder(owner);
                break;
        }
    }
    public final HwVideoEncoder owner;
    public final int mode;

    public OutputTask(HwVideoEncoder encoder, int mode) {
        this.mode = mode;
        owner = encoder;
    }
}
