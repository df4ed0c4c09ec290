/*
 * Polls the RecordButton's recorder every 200 ms and turns its peak amplitude into a level from 0
 * to 3, which it sends to the popup handler. The loop ends when running is cleared or the recorder
 * is null. An interrupted sleep only prints the trace and polls again.
 */
package app.webcam;

import com.gallalio.android.WebCam.RecordButton;

public final class AmplitudeMonitorThread extends Thread {
    public final RecordButton button;
    public volatile boolean running = true;

    public AmplitudeMonitorThread(RecordButton button) {
        this.button = button;
    }

    @Override
    public final void run() {
        while (this.running) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (button.recorder == null || !this.running) break;
            int maxAmplitude = button.recorder.getMaxAmplitude();
            // No new reading since the last poll
            if (maxAmplitude == 0) continue;
            // Takes ten times the base-10 log of the peak. For example, 300 gives 24 (level 0),
            // 400 gives 26 (level 1), 2000 gives 33 (level 2) and 10000 gives 40 (level 3).
            if ((maxAmplitude = (int)(Math.log(maxAmplitude) * 10.0 / Math.log(10.0))) < 26) {
                button.popupHelper.sendEmptyMessage(0);
                continue;
            }
            if (maxAmplitude < 32) {
                button.popupHelper.sendEmptyMessage(1);
                continue;
            }
            if (maxAmplitude < 38) {
                button.popupHelper.sendEmptyMessage(2);
                continue;
            }
            button.popupHelper.sendEmptyMessage(3);
        }
    }
}
