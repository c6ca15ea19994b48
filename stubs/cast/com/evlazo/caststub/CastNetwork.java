/*
 * Stand-in for the cast receivers on the local network and the sender's link to them: discovery,
 * connect, disconnect, and the receiver asking the sender for metadata once connected. Whoever
 * simulates the network (a test, a launcher) adds and removes the devices. Nothing leaves the
 * process; listeners are told on the main looper.
 */
package com.evlazo.caststub;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class CastNetwork {

    /** What a sender hears while it discovers. */
    public interface Listener {
        void onDeviceListChanged(List<CastReceiver> devices);

        /** Connecting, connected or disconnected. */
        void onConnectionChanged();

        /** The connected receiver wants the metadata of what it plays. */
        void onMetadataRequested();
    }

    private static CastNetwork sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<CastReceiver> mDevices = new ArrayList<>();
    private Listener mListener;
    private CastReceiver mConnecting;
    private CastReceiver mConnected;

    private CastNetwork() {
    }

    public static synchronized CastNetwork getInstance() {
        if (sInstance == null) {
            sInstance = new CastNetwork();
        }
        return sInstance;
    }

    /** A receiver appears on the network. */
    public void addDevice(CastReceiver device) {
        mDevices.add(device);
        notifyDeviceListChanged();
    }

    /** A receiver leaves the network; a session with it ends. */
    public void removeDevice(String id) {
        CastReceiver device = findDevice(id);
        if (device == null) {
            return;
        }
        mDevices.remove(device);
        if (device == mConnected || device == mConnecting) {
            mConnected = null;
            mConnecting = null;
            notifyConnectionChanged();
        }
        notifyDeviceListChanged();
    }

    public List<CastReceiver> getDevices() {
        return new ArrayList<>(mDevices);
    }

    /** Starts discovery: the listener hears every change from now on. */
    public void startDiscovery(Listener listener) {
        mListener = listener;
    }

    public void stopDiscovery() {
        mListener = null;
    }

    /**
     * Connects to a receiver: connecting at once, connected on the next turn of the main looper,
     * then the receiver asks for metadata. An unknown id connects nothing.
     */
    public void connect(String id) {
        final CastReceiver device = findDevice(id);
        if (device == null) {
            return;
        }
        mConnected = null;
        mConnecting = device;
        notifyConnectionChanged();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnecting == device) {
                    mConnecting = null;
                    mConnected = device;
                    notifyConnectionChanged();
                    if (mListener != null) {
                        mListener.onMetadataRequested();
                    }
                }
            }
        });
    }

    /** Ends the session; the receiver stops playing. */
    public void disconnect() {
        if (mConnected != null) {
            mConnected.stop();
        }
        mConnected = null;
        mConnecting = null;
        notifyConnectionChanged();
    }

    public CastReceiver getConnectingDevice() {
        return mConnecting;
    }

    public CastReceiver getConnectedDevice() {
        return mConnected;
    }

    private CastReceiver findDevice(String id) {
        for (CastReceiver device : mDevices) {
            if (device.getId().equals(id)) {
                return device;
            }
        }
        return null;
    }

    private void notifyDeviceListChanged() {
        if (mListener != null) {
            mListener.onDeviceListChanged(getDevices());
        }
    }

    private void notifyConnectionChanged() {
        if (mListener != null) {
            mListener.onConnectionChanged();
        }
    }
}
