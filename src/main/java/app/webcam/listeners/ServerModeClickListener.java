/*
 * Handles taps on the server screen's controls, with the action fixed at construction. Action 0
 * lists connected clients and action 1 shows the stream URLs for each local address, both only
 * while the server is active. Action 2 opens the push-address dialog and sets the tapped checkbox
 * from the real publishing state. Any other action starts the RTSP streamer, sets the RTSP
 * checkbox from whether it runs, and stores that state as the auto-start preference.
 */
package app.webcam.listeners;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;

import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.WebCam.Activities.BaseServerActivity;
import com.gallalio.android.WebCam.Activities.LivePushListActivity;
import com.gallalio.android.WebCamPro.R;

import app.webcam.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ServerModeClickListener implements View.OnClickListener {
    public final BaseServerActivity activity;
    public final int action;

    public ServerModeClickListener(BaseServerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final BaseServerActivity baseServerActivity = this.activity;
        switch (action) {
            case 0:
                if (baseServerActivity.server != null && baseServerActivity.server.active) {
                    baseServerActivity.server.showConnectedClientsDialog(baseServerActivity);
                }
                return;

            case 1:  // server url alert
                if (baseServerActivity.server != null && baseServerActivity.server.active) {
                    List ipStrArray;
                    StringBuilder out = new StringBuilder(256);
                    final int rtspPort = baseServerActivity.server.getRtspPort();
                    final int httpPort = baseServerActivity.server.getHttpPort();
                    // While the device is a Wi-Fi hotspot, only the activity's local address is
                    // listed.
                    if (AppUtils.isWifiApEnabled(baseServerActivity)) {
                        ipStrArray = Collections.singletonList(BaseServerActivity.localIpAddress());
                    } else {
                        // cached addresses are keyed by type; 4 holds the list shown here
                        SparseArray addresses = baseServerActivity.server.addresses;
                        // Cached addresses are used when present; otherwise the addresses are
                        // looked up now, and entry 4 is read in both cases.
                        ipStrArray = (List) (addresses == null ?
                                AppUtils.getLocalAddresses(baseServerActivity) :
                                addresses).get(4);
                    }
                    for (int i2 = 0, ipStrArray_size = ipStrArray.size(); i2 < ipStrArray_size; ++i2) {

                        String ipStr = (String) ipStrArray.get(i2);
                        if (baseServerActivity.server.rtspStreamer.isRunning()) {
                            out.append("\nRTSP: rtsp://" + ipStr + ":" + rtspPort + "/live");
                        }
                        out.append("\nMJPEG: http://" + ipStr + ":" + httpPort + "/video");
                        out.append("\nOPUS: http://" + ipStr + ":" + httpPort + "/audio.opus");
                        out.append("\nFLV: http://" + ipStr + ":" + httpPort + "/live.flv\n");
                    }
                    new AlertDialog.Builder(baseServerActivity).setTitle(R.string.connect)
                            .setMessage(baseServerActivity.getString(R.string.svr_prompt) + "\n" + out)
                            .setPositiveButton(android.R.string.ok, null).create().show();
                }
                return;

            case 2:
                ArrayList addressList;
                CheckBox checkBox = (CheckBox) view;
                // The label is reset whenever the checkbox is tapped, whichever dialog follows.
                checkBox.setText(R.string.rtmp_push);
                addressList = LivePushListActivity.parseEntries(LivePushListActivity.loadAddressList(baseServerActivity));
                if (!addressList.isEmpty()) {
                    // urls of publishers that are connected or still connecting
                    final ArrayList pushingUrls = new ArrayList<>();
                    for (RTMPPublisher publisher : baseServerActivity.server.rtmpPublishers) {
                        // Publishers count as pushing when connected, connecting or reconnecting;
                        // their URLs are handed to the adapter and the connect listener.
                        if (!publisher.isConnected() && !publisher.connecting && !publisher.reconnecting) {
                            continue;
                        }
                        pushingUrls.add(publisher.url);
                    }
                    for (SRTPublisher publisher : baseServerActivity.server.srtPublishers) {
                        if (!publisher.isConnected() && !publisher.connecting && !publisher.reconnecting) {
                            continue;
                        }
                        pushingUrls.add(publisher.url);
                    }
                    ChannelAdapter addressAdapter = new ChannelAdapter(baseServerActivity, addressList, pushingUrls);
                    AlertDialog.Builder builder = new AlertDialog.Builder(baseServerActivity).setTitle(R.string.rtmp_addr_mgr_title)
                            .setAdapter(addressAdapter, new ConnectDialogListener(baseServerActivity, addressList, pushingUrls, checkBox))
                            .setPositiveButton(android.R.string.cancel, null)
                            .setNeutralButton(R.string.add, new com.gallalio.android.WebCam.PrefFragment.DialogClickListener(baseServerActivity, 7, addressAdapter));
                    // The stop button appears only while a push is active or still connecting.
                    if (baseServerActivity.server.isPublishing() || baseServerActivity.server.isAnyPublisherConnecting()) {
                        // stop push
                        builder.setNegativeButton(R.string.stop_push, new ActivityDialogClickListener(baseServerActivity, 1));
                    }
                    builder.create().show();
                    // Tapping a CheckBox toggles it before this runs, so the checked state is set
                    // again from the server's real publishing state.
                    checkBox.setChecked(baseServerActivity.server.isPublishing() || baseServerActivity.server.isAnyPublisherConnecting());
                } else {
                    new AlertDialog.Builder(baseServerActivity).setTitle(R.string.rtmp_push).setMessage(R.string.rtmp_push_error_prompt)
                            .setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.settings, new ActivityDialogClickListener(baseServerActivity, 2)).create().show();
                    // With no saved addresses, the dialog offers the settings screen, and the
                    // checkbox stays unchecked.
                    checkBox.setChecked(false);
                }
                return;


            default:
                // Whether RTSP actually started is read back from the streamer, not assumed.
                baseServerActivity.server.startRtsp();
                if (baseServerActivity.server.rtspStreamer.isRunning()) {
                    baseServerActivity.rtspCheckBox.setChecked(true);
                    baseServerActivity.updateUrlViews();
                } else {
                    baseServerActivity.rtspCheckBox.setChecked(false);
                    baseServerActivity.rtspCheckBox.setText(R.string.rtsp_server);
                    // On failure the label is restored, and media that nothing else uses is
                    // stopped.
                    baseServerActivity.stopMediaIfUnused();
                }
                final SharedPreferences.Editor editor = baseServerActivity.preferences.edit();
                // Saves whatever the checkbox now shows, so a failed start stores false.
                editor.putBoolean("auto_rtsp_after_turn_on", baseServerActivity.rtspCheckBox.isChecked());
                editor.commit();
                return;
        }
    }
}
