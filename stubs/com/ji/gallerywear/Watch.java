/*
 * The start: plays the watch against the real BlackHoleService under Robolectric, in place of Play services,
 * with the media provider filled from a folder of pictures (each subfolder an album).
 *   mvn -q test -Dtest=Watch -Dpictures=DIR -Dwatch="/imgrequest=0;/selname=NAME;/imgreqs;/mainimgreq=0;/like=TEXT"
 */
package com.ji.gallerywear;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class Watch {

    final DataLayer layer = new DataLayer();
    ServiceController<BlackHoleService> controller;
    BlackHoleService service;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        start(new File(System.getProperty("pictures")));
        for (String request : System.getProperty("watch", "").split(";")) {
            System.out.println("watch: " + request);
            for (PutDataRequest put : send(request.trim())) {
                System.out.println("phone: " + describe(put));
            }
        }
        controller.destroy();
    }

    /** Fills the media provider from pictures, creates the service and connects it to the Data Layer stand-in. */
    Watch start(File pictures) {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (File album : pictures.listFiles(File::isDirectory)) {
            for (File picture : album.listFiles((dir, name) -> name.matches("(?i).+\\.(jpe?g|png)"))) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.Images.Media.BUCKET_ID, album.getPath().hashCode());
                row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album.getName());
                row.put(MediaStore.Images.Media.DATE_TAKEN, picture.lastModified());
                row.put(MediaStore.Images.Media.DATA, picture.getPath());
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            }
        }
        controller = Robolectric.buildService(BlackHoleService.class).create();
        service = controller.get();
        service.googleApiClient = layer;
        // Play services would call onConnected only once a connection succeeds; here it is called
        // at once, with a null bundle.
        service.onConnected(null);
        return this;
    }

    /** Sends one request as the watch would and returns what the phone put in answer. */
    List<PutDataRequest> send(String request) {
        String[] parts = request.split("=", 2);
        String path = parts[0], value = parts.length > 1 ? parts[1] : "";
        int before = layer.puts.size();
        DataMap map = new DataMap();
        switch (path) {
            case "/imgrequest": map.putInt("level", Integer.parseInt(value)); break;
            case "/selname": map.putString("name", value); break;
            case "/mainimgreq": map.putInt("sel", Integer.parseInt(value)); break;
            case "/imgreqs": break;
            default: map = null;
        }
        if (map == null) {
            service.onMessageReceived(DataLayer.message(path, value.getBytes(StandardCharsets.UTF_8)));
        } else {
            service.onDataChanged(DataLayer.put(path, map));
        }
        return new ArrayList<PutDataRequest>(layer.puts.subList(before, layer.puts.size()));
    }

    /** The bytes of an image field: inline bytes, or the Asset that the put carries. */
    static byte[] image(PutDataRequest put, DataMap map, String key) {
        Object value = map.get(key);
        return value instanceof Asset ? put.getAsset(((Asset) value).getDigest()).zza() : (byte[]) value;
    }

    /** Width x height of an encoded image. */
    static String size(byte[] image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);
        return options.outWidth + "x" + options.outHeight;
    }

    static String describe(PutDataRequest put) {
        DataMap map = DataLayer.read(put);
        StringBuilder line = new StringBuilder(put.getUri().getPath());
        for (String key : new TreeSet<String>(map.keySet())) {
            Object value = map.get(key);
            if (value instanceof byte[] || value instanceof Asset) value = size(image(put, map, key));
            if (value instanceof String[]) value = Arrays.toString((String[]) value);
            if (value instanceof float[]) value = Arrays.toString((float[]) value);
            line.append(' ').append(key).append('=').append(value);
        }
        return line.toString();
    }
}
