package com.gallalio.android.RTMPPublisher;



/**
 * Connection lifecycle events for a publisher.
 */
public interface IStatusCallback {
    public void onLiveDisconnect(BasePublisher rtmpPublisher);
    public void onLiveConnectFailed(BasePublisher rtmpPublisher);
    public void onLiveConnected(BasePublisher rtmpPublisher);
    public void onLivePrepareReconnect(BasePublisher rtmpPublisher);
    public void onLiveWillReconnecting(BasePublisher rtmpPublisher);

}
