// Stand-in for libcommon's glutils RenderHolderCallback (GL renderer library not available).
package com.serenegiant.glutils;

import android.view.Surface;

public interface RenderHolderCallback {
    void onCreate(Surface surface);

    void onFrameAvailable();

    void onDestroy();
}
