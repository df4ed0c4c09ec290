/*
 * Five connection lifecycle notifications, covering disconnect, failed connect, connected and two
 * reconnect stages, each passed the BasePublisher concerned.
 */
package com.gallalio.android.RTMPPublisher;



public interface IStatusCallback {
    public void onLiveDisconnect(BasePublisher publisher);
    public void onLiveConnectFailed(BasePublisher publisher);
    public void onLiveConnected(BasePublisher publisher);
    public void onLivePrepareReconnect(BasePublisher publisher);
    public void onLiveWillReconnecting(BasePublisher publisher);

}
