/*
 * Holds one camera choice for ServerNgActivity: a group plus a primary and a secondary camera id,
 * with a readable description built from the Camera2 characteristics of each. A single camera has
 * equal ids; a dual camera has two ids, and its description joins both with " + ". Equality
 * compares all four strings, and a String equal to toString() also counts as equal, while hashCode
 * uses only the group and the ids.
 */
package app.webcam.listeners;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.util.SizeF;

import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCamPro.R;

import java.util.Objects;

import java.util.Locale;

import app.onvif.StringUtils;

public final class CameraEntry {

    public final String group, primaryId, secondaryId, description;
    public final ServerNgActivity activity;

    public CameraEntry(ServerNgActivity activity, String group, String primary, String secondary) throws CameraAccessException {
        this.activity = activity;
        this.group = group;
        this.primaryId = primary;
        this.secondaryId = secondary;
        // The description is built eagerly, so the constructor throws CameraAccessException if
        // either id cannot be read.
        this.description = primary.equals(secondary) ? describeCamera(primary) : StringUtils.concat3Plain(describeCamera(primary), " + ", describeCamera(secondary));
    }

    public final boolean isDualCamera() {
        return !primaryId.equals(secondaryId);
    }

    public final String describeCamera(String id) throws CameraAccessException {
        final ServerNgActivity activity = this.activity;
        final CameraCharacteristics chars = activity.cameraManager.getCameraCharacteristics(id);

        // fov stays 0 when the focal lengths or the sensor size are missing, and that later
        // selects the id suffix instead of an angle.
        double fov = 0;
        final float[] focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        final SizeF sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        // Only the first listed focal length is used; e.g. a 6.4 x 4.8 mm sensor has a
        // half-diagonal of 4.0 mm, and with a 4.0 mm lens atan(1) gives 45°, doubled to 90.0°.
        if (focalLengths != null && sensorSize != null) {
            // diagonal field of view in degrees
            fov = Math.atan((float) Math.sqrt(Math.pow(sensorSize.getWidth() / 2, 2) + Math.pow(sensorSize.getHeight() / 2, 2)) / focalLengths[0]) * 180.0 / Math.PI * 2.0;
        }

        final Integer cameraFacing = chars.get(CameraCharacteristics.LENS_FACING);
        final StringBuilder sb = new StringBuilder(128);
        // An unknown facing gives "#" plus the id, and a facing value not listed below adds no
        // label.
        if (cameraFacing == null) {
            sb.append("#").append(id);
        } else {
            switch (cameraFacing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    sb.append(activity.getString(R.string.front_camera));
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    sb.append(activity.getString(R.string.back_camera));
                    break;
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                    sb.append(activity.getString(R.string.external_camera));
                    break;
                default:
                    break;
            }
        }

        // Either the angle follows or, for a known facing, " #" plus the id, e.g. the back_camera
        // string then " 90.0°"; Locale.US keeps a dot as the decimal mark.
        if (fov != 0) {
            sb.append(String.format(Locale.US, " %.1f°", fov));
        } else if (cameraFacing != null) {
            sb.append(" #").append(id);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return group + "_" + primaryId + "_" + secondaryId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        Class<?> cls = o.getClass();
        if (CameraEntry.class == cls) {
            CameraEntry that = (CameraEntry) o;
            return group.equals(that.group) && primaryId.equals(that.primaryId) && secondaryId.equals(that.secondaryId) && description.equals(that.description);
        }

        if (o.getClass() == String.class) return o.equals(toString());
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, primaryId, secondaryId);
    }
}
