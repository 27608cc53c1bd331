/*
 * Forwards every broadcast it is registered for to the listener without looking at the intent; the
 * caller decides what it is registered for.
 */
package com.rennonix.sdk.util.googlePlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the store's PURCHASES_UPDATED broadcast and tells its listener, which re-queries.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener each broadcast is ignored.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
