// Stand-in for the camera's capture session (part of the camera stand-in, see CameraStandIn): a
// repeating request starts the frames into its ImageReader targets; stopping or closing ends them.
package standin.camera;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class StandInCaptureSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSession session;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws android.hardware.camera2.CameraAccessException {
        StandInImageReader.stopFrames(session);
        CameraStandIn.startFrames(request, session);
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    protected void stopRepeating() {
        StandInImageReader.stopFrames(session);
    }

    @Implementation
    @Override
    protected void close() {
        StandInImageReader.stopFrames(session);
        super.close();
    }
}
