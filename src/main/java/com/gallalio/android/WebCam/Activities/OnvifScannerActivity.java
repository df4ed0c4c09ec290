/*
 * Searches for ONVIF devices on a background ScanThread while the screen is visible and lists them
 * through DeviceListAdapter. Each onStart cancels and joins any earlier scan before starting a new
 * one, and onStop cancels and joins the running scan. The result is RESULT_CANCELED unless the
 * item click listener sets another one.
 */
package com.gallalio.android.WebCam.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import androidx.appcompat.widget.ItemClickListener;

import com.gallalio.android.Other.AppEdgeToEdgeActivity;
import com.gallalio.android.WebCamPro.R;

import java.util.ArrayList;

import app.webcam.listeners.DeviceListAdapter;
import app.webcam.listeners.ScanThread;

public final class OnvifScannerActivity extends AppEdgeToEdgeActivity
{
    /**
     * The same list instance is given to the adapter in onCreate, so it is changed in place, never
     * replaced.
     */
    public final ArrayList devices = new ArrayList<>();
    public ScanThread scanThread;

    public DeviceListAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onvif_scanner);
        final ActionBar m_actionBarCompat = getSupportActionBar();
        if (m_actionBarCompat != null) {
            m_actionBarCompat.setDisplayHomeAsUpEnabled(true);
            m_actionBarCompat.setHomeButtonEnabled(true);
        }
        // Preset so leaving by back or the home button reports cancelled.
        setResult(Activity.RESULT_CANCELED);

        adapter = new DeviceListAdapter(this, devices);
        ListView listView = findViewById(android.R.id.list);
        // The empty view is shown while the list has no devices.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ItemClickListener(4, this));

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        // Stop a scan that is still running before starting a new one
        if (scanThread != null) {
            // Setting the flag asks the thread to stop; join then blocks the UI thread until it
            // has returned.
            scanThread.cancelled = true;
            try
            {
                scanThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            scanThread = null;
        }
        scanThread = new ScanThread(this);
        scanThread.start();
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        // Same cancel-and-join as onStart, so no scan keeps running while the activity is not
        // visible.
        if (scanThread != null) {
            scanThread.cancelled = true;
            try
            {
                scanThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            scanThread = null;
        }
    }
}
