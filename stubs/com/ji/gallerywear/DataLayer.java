/*
 * Stand-in for Google Play services' Wearable Data Layer and the watch at its other end: keeps every
 * PutDataRequest the phone puts, and turns the watch's puts and messages into what the service receives.
 */
package com.ji.gallerywear;

import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Unlike a real GoogleApiClient, this one counts as connected from the start without any connect
 * call, isConnecting is always false, and registered callbacks and listeners are dropped, so none
 * is ever called.
 */
public class DataLayer extends GoogleApiClient {

    final List<PutDataRequest> puts = new ArrayList<PutDataRequest>();
    private boolean connected = true;

    /** Keeps the request that Wearable.DataApi.putDataItem hands over inside its call. */
    @Override
    public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
        // A real client would hand the call to Play services and complete its PendingResult; here
        // the call is returned unrun, and only the PutDataRequest held in one of its fields is
        // kept.
        for (Field field : call.getClass().getDeclaredFields()) {
            if (field.getType() == PutDataRequest.class) {
                try {
                    field.setAccessible(true);
                    puts.add((PutDataRequest) field.get(call));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return call;
    }

    /** A data item that the watch puts on path, as the one TYPE_CHANGED event of a buffer. */
    static DataEventBuffer put(String path, DataMap map) {
        Uri uri = new Uri.Builder().scheme("wear").authority("watch").path(path).build();
        final DataItem item = item(uri, map.toByteArray(), Collections.<String, DataItemAsset>emptyMap());
        final DataEvent event = new DataEvent() {
            public DataItem getDataItem() { return item; }
            public int getType() { return TYPE_CHANGED; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() { return Collections.singletonList(event).iterator(); }
            @Override
            public int getCount() { return 1; }
        };
    }

    /** The DataMap of a phone's put as the watch reads it; each Asset in it is a reference to put.getAsset(digest). */
    static DataMap read(PutDataRequest put) {
        Map<String, DataItemAsset> assets = new HashMap<String, DataItemAsset>();
        for (final String key : put.getAssets().keySet()) {
            assets.put(key, new DataItemAsset() {
                public String getId() { return key; }
                public String getDataItemKey() { return key; }
                public DataItemAsset freeze() { return this; }
                public boolean isDataValid() { return true; }
            });
        }
        return DataMapItem.fromDataItem(item(put.getUri(), put.getData(), assets)).getDataMap();
    }

    private static DataItem item(final Uri uri, final byte[] data, final Map<String, DataItemAsset> assets) {
        return new DataItem() {
            public Uri getUri() { return uri; }
            public byte[] getData() { return data; }
            public DataItem setData(byte[] bytes) { throw new UnsupportedOperationException(); }
            public Map<String, DataItemAsset> getAssets() { return assets; }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
    }

    /** A message that the watch sends on path. */
    static MessageEvent message(final String path, final byte[] data) {
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return data; }
            public String getSourceNodeId() { return "watch"; }
        };
    }

    @Override public Looper getLooper() { return Looper.getMainLooper(); }
    @Override public boolean isConnected() { return connected; }
    @Override public void disconnect() { connected = false; }
    @Override public void connect() { connected = true; }
    @Override public void reconnect() { connected = true; }
    @Override public boolean isConnecting() { return false; }
    @Override public ConnectionResult blockingConnect() { connect(); return ConnectionResult.RESULT_SUCCESS; }
    @Override public ConnectionResult blockingConnect(long time, TimeUnit unit) { return blockingConnect(); }
    /**
     * Every API counts as connected from the flag alone, even one never added, and the connection
     * result is always success.
     */
    @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
    @Override public ConnectionResult getConnectionResult(Api<?> api) { return ConnectionResult.RESULT_SUCCESS; }
    /**
     * Throws instead of returning a PendingResult as a real client does.
     */
    @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
    @Override public void stopAutoManage(FragmentActivity activity) { }
    @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }
    @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }
    @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }
    @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }
    @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }
    @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
}
