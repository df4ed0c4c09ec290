/*
 * Declares the callback a drag helper calls while a child view is dragged, with abstract capture,
 * clamping, position, release and edge hooks, and defaults that report no drag range and ignore
 * capture, state and edge-drag events. Static helpers sit beside it and do not use the callback.
 * createFailure wraps a Throwable in a Failure, and throwOnFailure rethrows it unchecked.
 * parseVersion turns a dotted version string into a Version or null. The theme helpers resolve an
 * integer attribute, or an easing attribute, into a TimeInterpolator; resolveInterpolator depends
 * on startsWithFunction and parseControlPoint.
 */
package app.ui;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.PathInterpolator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.core.graphics.PathParser;

import app.result.Failure;
import util.CommonUtils;
import version.Version;

/**
 * Callback invoked when a child view is being dragged.
 * 当子视图的拖动时被调用
 */
public abstract class ViewDragCallback {
    public abstract boolean tryCaptureView(View view, int i);

    public abstract int clampViewPositionVertical(View view, int i);

    public abstract void onViewPositionChanged(View view, int i, int i2);

    public abstract int clampViewPositionHorizontal(View view, int i);

    /**
     * 水平拖拽的范围
     */
    public int getViewHorizontalDragRange(View child) {
        // The default of 0 reports that the child has no horizontal drag range.
        return 0;
    }

    /**
     * 垂直拖拽的范围
     */
    public int getViewVerticalDragRange() {
        return 0;
    }

    public void onViewCaptured(View capturedChild, int activePointerId) {
    }

    public void onViewDragStateChanged(int state) {
    }

    public abstract void onViewReleased(View releasedChild, float xvel, float yvel);

    public abstract void onEdgeTouched(int i);

    public void onEdgeDragStarted(int i, int i2) {
    }

    /**
     * An empty range with equal indices passes. For example, (2, 5, 4) throws
     * IndexOutOfBoundsException, and (3, 1, 5) throws IllegalArgumentException.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    public static final Failure createFailure(Throwable exception) {
        return new Failure(exception);
    }

    /**
     * Returns null for null, blank or non-matching input instead of throwing. Digit runs too large
     * for an int still throw NumberFormatException from Integer.parseInt.
     */
    public static Version parseVersion(String versionName) {
        if (versionName != null) {
            if (!versionName.trim().isEmpty()) {
                // Minor and patch are required, so "1.2" does not match. "1.2.3-beta" yields major
                // 1, minor 2, patch 3 and suffix "beta".
                Matcher matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?").matcher(versionName);
                boolean matches = matcher.matches();
                if (matches) {
                    String group = matcher.group(1);
                    Integer valueOf = group == null ? null : Integer.parseInt(group);
                    if (valueOf != null) {
                        int major = valueOf;
                        String group2 = matcher.group(2);
                        Integer valueOf2 = group2 == null ? null : Integer.parseInt(group2);
                        if (valueOf2 != null) {
                            int minor = valueOf2;
                            String group3 = matcher.group(3);
                            Integer valueOf3 = group3 == null ? null : Integer.parseInt(group3);
                            if (valueOf3 != null) {
                                int patch = valueOf3;
                                String group4 = matcher.group(4);
                                if (group4 == null) {
                                    // A version with no "-suffix" gets an empty suffix rather than
                                    // null.
                                    group4 = "";
                                }
                                // The constructor takes the suffix second, before minor and patch.
                                return new Version(major, group4, minor, patch);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static int getThemeInt(Context context, int attrRes, int fallbackValue) {
        TypedValue resolve = CommonUtils.resolveAttribute2(context, attrRes);
        // Only decimal integer values are used; an unresolved attribute or any other value type
        // returns fallbackValue.
        boolean isInt = resolve != null && resolve.type == TypedValue.TYPE_INT_DEC;
        if (isInt) {
            return resolve.data;
        }
        return fallbackValue;
    }

    public static TimeInterpolator resolveInterpolator(Context context, int attrResId, TimeInterpolator fallbackInterpolator) {
        TypedValue value = new TypedValue();
        // An attribute missing from the theme yields the fallback, and references are resolved to
        // their final value.
        if (!context.getTheme().resolveAttribute(attrResId, value, true)) {
            return fallbackInterpolator;
        }
        // Any resolved value that is not a string throws.
        if (value.type != TypedValue.TYPE_STRING) {
            throw new IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.");
        }

        String val = String.valueOf(value.string);
        if (startsWithFunction(val, "cubic-bezier") || startsWithFunction(val, "path")) {
            if (startsWithFunction(val, "cubic-bezier")) {
                // Strips the function name, the opening parenthesis and the trailing one.
                // "cubic-bezier(0.4,0,0.2,1)" becomes "0.4,0,0.2,1", which splits into four
                // points.
                String controlPointsString = val.substring("cubic-bezier".length() + 1, val.length() - 1);
                String[] controlPoints = controlPointsString.split(",");
                if (controlPoints.length != 4) {
                    throw new IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + controlPoints.length);
                }

                float x1 = parseControlPoint(controlPoints,0);
                float y1 = parseControlPoint(controlPoints,1);
                float x2 = parseControlPoint(controlPoints,2);
                float y2 = parseControlPoint(controlPoints,3);
                return new PathInterpolator(x1, y1, x2, y2);
            } else if (startsWithFunction(val, "path")) {
                // The text inside "path(...)" is parsed as SVG-style path data into the curve the
                // interpolator follows.
                String pathDataString = val.substring("path".length() + 1, val.length() - 1);
                Path path = PathParser.createPathFromPathData(pathDataString);
                return new PathInterpolator(path);
            } else {
                throw new IllegalArgumentException("Invalid motion easing type: " + val);
            }
        }

        // A string that is not in function form is treated as an interpolator resource and loaded
        // through its resource id.
        return AnimationUtils.loadInterpolator(context, value.resourceId);
    }

    public static boolean startsWithFunction(String themeInterpolatorValue, String function) {
        // Both the "name(" prefix and a closing ")" are required, so "path(M0 0" is not treated as
        // a path function.
        return themeInterpolatorValue.startsWith(function.concat("(")) && themeInterpolatorValue.endsWith(")");
    }

    public static float parseControlPoint(String controlPoints[], int controlPointIndex) {
        float controlPoint = Float.parseFloat(controlPoints[controlPointIndex]);
        // Bounds are inclusive, so 0 and 1 are accepted and 1.5 throws.
        if (controlPoint < 0 || controlPoint > 1) {
            throw new IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: " + controlPoint);
        }

        return controlPoint;
    }

    public static final void throwOnFailure(Object result) {
        if (result instanceof Failure) {
            // sneakyThrow always throws itself; the outer throw only lets the compiler treat this
            // branch as ending.
            throw ViewDragCallback.<RuntimeException>sneakyThrow(((Failure) result).exception);
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics erase T, so the cast does no check at run time, and any Throwable, checked ones
        // included, propagates unchanged.
        throw (T) thrown;
    }
}
