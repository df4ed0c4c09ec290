/*
 * Receives an int error value; RTMPPublisher registers one with its native publisher.
 */
package com.gallalio.android.RTMPPublisher;

public interface IErrorCallback {
    void onError(int error);
}
