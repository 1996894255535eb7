/*
 * Abstract base for a Wear Data Layer listener service: onCreate builds a GoogleApiClient with the
 * Wearable API, registers the service itself for connection callbacks and starts connecting.
 * Subclasses reach the client through the package-private field, release it with disconnectClient
 * and must supply onConnectionSuspended; onConnected does nothing here.
 */
package com.ji.gallerywear;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Data Layer listener that keeps a GoogleApiClient for the Wearable API, connected from onCreate.
 */
public abstract class WearListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks {

    GoogleApiClient googleApiClient;

    @Override
    public void onCreate()
    {
        super.onCreate();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();
        googleApiClient.connect();
    }
    @Override
    public void onConnected(Bundle bundle) {
    }

    void disconnectClient()
    {
        googleApiClient.disconnect();
    }
}
