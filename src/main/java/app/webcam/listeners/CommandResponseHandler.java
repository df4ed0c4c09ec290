/*
 * Turns the string reply of a sent command into user feedback, with the form fixed by the mode
 * given at construction. Mode 0 parses a size list into a single-choice dialog wired to
 * ResolutionClickListener. Mode 1 maps a motion-detection status code to a prompt whose button
 * sends a follow-up command through MotionDetectionClickListener. Mode 3 reports success to the
 * activity on an empty reply, and every other mode only toasts non-empty text. A null reply means
 * the send failed, and each mode then shows a failure toast.
 */
package app.webcam.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import app.webcam.StringCallback;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.gallalio.android.WebCam.Activities.BaseVideoActivity;
import com.gallalio.android.WebCamPro.R;

// Handles the response to a command sent by the activity; the mode selects how it is shown.

public final class CommandResponseHandler implements StringCallback {

    /**
     * One choice of the /size reply: an anchor's attributes and its inner markup.
     */
    public static final Pattern SIZE_ITEM = Pattern.compile("<a\\b([^>]*)>(.*?)</a>", Pattern.DOTALL);
    /**
     * MotionDetectionClickListener reads this back through the handler to send its follow-up
     * command.
     */
    public final BaseVideoActivity activity;
    /**
     * 0, 1 and 3 have their own branches; any other value, such as the 4 used for the toggle
     * reply, falls to the default branch.
     */
    public final int mode;

    public CommandResponseHandler(BaseVideoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void accept(String response) {
        switch (mode) {
            case 0: {
                BaseVideoActivity a = activity;
                if (response != null) {
                    // The response is the server's list of size links; each link's text becomes one
                    // choice.
                    Matcher sizes = SIZE_ITEM.matcher(response);
                    ArrayList<String> names = new ArrayList<>();
                    // -1 tells setSingleChoiceItems to show no row checked, and it stays so when
                    // no anchor carries the selected marker.
                    int checkedIndex = -1;
                    while (sizes.find()) {
                        // Read before the add, the list size is this item's own index; if several
                        // anchors are marked, the last one wins.
                        if (sizes.group(1).contains("data-sel=\"yes\""))
                            checkedIndex = names.size();
                        // Inner tags are stripped and whitespace trimmed, so <a data-sel="yes"><b>
                        // 640x480 </b></a> becomes the choice "640x480" at index 0, checked.
                        names.add(sizes.group(2).replaceAll("<[^>]*>", "").trim());
                    }
                    String[] sizesName = names.toArray(new String[0]);
                    // The only button, labelled cancel, has no listener and just closes the
                    // dialog, while setCancelable(false) blocks back-press and outside taps.
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.size).setCancelable(false)
                            .setPositiveButton(android.R.string.cancel, null)
                            .setSingleChoiceItems(sizesName, checkedIndex,
                                    new ResolutionClickListener(this, checkedIndex)).create().show();
                } else
                    Toast.makeText(a, R.string.send_cmd_failed, Toast.LENGTH_LONG).show();
                break;
            }
            case 1: {
                Context a = activity;
                // No return follows, so a null reply also runs the chain below, where no equals
                // check matches null and nothing more is shown.
                if (response == null)
                    Toast.makeText(a, R.string.send_cmd_failed, Toast.LENGTH_LONG).show();
                // Codes: -1 shows nothing, 0 offers to enable, 1 offers to turn off, -2 shows a
                // notice with only OK; any other text is ignored.
                if ("-1".equals(response)) {
                    // Do nothing.
                } else if ("0".equals(response)) {
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.motion_detection)
                            .setMessage(R.string.motion_detection_prompt_client)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.motion_detection, new MotionDetectionClickListener(this, 0))
                            .create().show();
                } else if ("1".equals(response)) {
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.motion_detection)
                            .setMessage(a.getString(R.string.turn_off_motion_detection) + "?")
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.turn_off_motion_detection, new MotionDetectionClickListener(this, 1))
                            .create().show();
                } else if ("-2".equals(response)) {
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.motion_detection)
                            .setMessage(R.string.motion_detection_pay_request)
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
                break;
            }
            case 3: {
                BaseVideoActivity a = activity;
                if (response != null) {
                    // An empty body counts as success; any text is shown as is in a long toast.
                    if (response.length() > 0) {
                        Toast.makeText(a.getApplicationContext(), response, Toast.LENGTH_LONG).show();
                    } else
                        a.onCommandSucceeded();
                } else {
                    Toast.makeText(a.getApplicationContext(), R.string.send_cmd_failed, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                Context a = activity;
                // An empty reply shows nothing in this branch.
                if (response != null && !response.isEmpty())
                    Toast.makeText(a.getApplicationContext(), response, Toast.LENGTH_LONG).show();
                else if (response == null) {
                    Toast.makeText(a.getApplicationContext(), R.string.send_cmd_failed, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
