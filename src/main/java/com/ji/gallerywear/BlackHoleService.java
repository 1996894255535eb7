/*
 * Phone-side listener that answers a wearable's data-item requests with the device's photo albums
 * and images. On creation and on each "/imgrequest" it rebuilds the album list from grouped
 * MediaStore rows and publishes album names and counts on "/albums". "/selname" loads one bucket's
 * images into the shared images list and resets image_index; after that, "/imgreqs" pages through
 * that list two thumbnails at a time on "/recimg", and "/mainimgreq" sends a larger PNG asset of
 * the chosen index on "/mainimage". Thumbnail and main-image requests read whatever list the last
 * "/selname" loaded.
 */
package com.ji.gallerywear;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BlackHoleService extends WearListenerService {

    String logTag="Blackhole ";
    /**
     * image_index points at the next image to send as a thumbnail. send_count goes up after every
     * put, so each outgoing data item carries a new number.
     */
    int image_index = 0,send_count = 1;
    private Cursor cursor = null;
    ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
    private List<ImageItem> images = new ArrayList<ImageItem>();

    /**
     * Returns the largest power of two that keeps both decoded sides above the request. For
     * example, a 4000x3000 photo with a 300x300 request has halves of 2000x1500, and the loop goes
     * 1 -> 2 -> 4 -> 8, then stops because 2000/8 = 250 is not above 300. That gives a 500x375
     * decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // An image already within the requested size keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Override
    public void onConnectionSuspended(int i) {
        disconnectClient();
    }
    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
    }
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(logTag, "Data changed: " + dataEvents);
        // Only TYPE_CHANGED items are acted on, dispatched by the URI path. Deletions are only
        // logged.
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_DELETED) {
                Log.d(logTag, "DataItem deleted: " + event.getDataItem().getUri());

            } else if (event.getType() == DataEvent.TYPE_CHANGED) {
                Log.d(logTag, "DataItem changed: " + event.getDataItem().getUri());

                String path = event.getDataItem().getUri().getPath();

                if (path.equals("/imgrequest")) {//image request from wear
                    // loadAlbums appends to albums, so the list is replaced first. Without this,
                    // every request would duplicate all albums.
                    albums = new ArrayList<AlbumItem>();
                    loadAlbums();
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                   Log.d("Imgr", "Image Request at mobile Rec");
                    // A level of 0 restarts thumbnail paging from the first image. Any other level
                    // keeps the current position.
                    if(dataMapItem.getDataMap().getInt("level")==0)
                        image_index = 0;
                   sendAlbumList(9);
                }


                if (path.equals("/selname")) {//to get selected name from wear
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    String name = dataMapItem.getDataMap().getString("name");
                    // Loading the bucket replaces images, and the index reset below makes the next
                    // "/imgreqs" start at the newest photo of that bucket.
                    loadBucketImages(name);

                    Log.d(logTag, "Received Selname  "+name);
                    image_index = 0;
                }

                if (path.equals("/imgreqs")) // next images requested from wear
                    sendImagePair(3,"");

                if (path.equals("/mainimgreq")) // selected index requested from wear
                {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    int select_index = dataMapItem.getDataMap().getInt("sel");
                    sendMainImage(select_index);
                    sendMainImage(select_index);
                }

            }
        }
    }
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(logTag, "onMessageReceived : " + messageEvent.getPath());

        // Paths are matched by substring. A like payload is decoded as UTF-8 and only logged.
        if(messageEvent.getPath().contains("like"))//like event from wear
        {
            byte[] b = messageEvent.getData();
            try {
                String string = new String(b, "UTF-8");
                Log.d(logTag,"Like---"+string);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if(messageEvent.getPath().contains("home"))//home event from wear
        {
        }

    }



    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(logTag, "onCreate");
        // Albums are loaded up front so the list exists before the first request arrives.
        albums = new ArrayList<AlbumItem>();
        loadAlbums();
    }
    @Override
    public void onDestroy()
    {
        // The client is released before the base class tears the service down.
        disconnectClient();
        super.onDestroy();
    }

    /**
     * Puts one "/recimg" item holding up to two 100x100 JPEG thumbnails and advances image_index
     * past each one. "sec" tells the watch whether "img2" is present, and "path" holds only the
     * first image's path. With 5 images and image_index 4, one thumbnail goes out with sec false
     * and the index becomes 5. Any further call then sends nothing.
     */
    private void sendImagePair(int process_level,String name)
    {
        PutDataMapRequest map_request = PutDataMapRequest.create("/recimg");
        boolean two = false;
        if(image_index < images.size())
        {
            map_request.getDataMap().putInt("level",send_count);
            String bmp_path1 =images.get(image_index).getPath();
            //selected current image preview
            Bitmap bmp1 = decodeSampledBitmap(bmp_path1,300,300);

            // The decode is at least 300 pixels per side when the source is larger, and
            // extractThumbnail center-crops it to a 100x100 square.
            bmp1 = ThumbnailUtils.extractThumbnail(bmp1, 100, 100);
            map_request.getDataMap().putByteArray("img1",toJpegBytes(bmp1));
            map_request.getDataMap().putString("path",bmp_path1);
            image_index++;
            if(image_index < images.size())
            {
                Bitmap bmp2 = decodeSampledBitmap(images.get(image_index).getPath(),300,300);
                bmp2 = ThumbnailUtils.extractThumbnail(bmp2, 100, 100);
                map_request.getDataMap().putByteArray("img2",toJpegBytes(bmp2));
                two = true;
                image_index++;
            }
            map_request.getDataMap().putBoolean("sec",two);

            send_count++;

            PutDataRequest request = map_request.asPutDataRequest();
            Wearable.DataApi.putDataItem(googleApiClient, request);
            Log.d("Images Sent ","Send Image -----/  "+image_index);
        }
    }

    /**
     * Queries the images whose bucket display name equals name, newest DATE_TAKEN first. images is
     * replaced only when rows exist, so an empty bucket leaves the previous list in place.
     */
    private void loadBucketImages(String name)
    {
        try {
            final String order = MediaStore.Images.Media.DATE_TAKEN+" DESC";
            final String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME +" = ?";
            cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, new String[]{String.valueOf(name)}, order);
            Log.d("-----","Cursor Size"+cursor.getCount());
            if(cursor.getCount() > 0)
            {
                images = new ArrayList<ImageItem>();
                images.addAll(ImageQuery.fromCursor(cursor,MediaType.PHOTO));
            }
            cursor.close();
            Log.d("-----","after doneee"+images.size() + " Path"+images.get(0).getPath());
        }
        catch (Exception e)
        {
            // Any exception from the query or from reading images is logged and shown as a long
            // toast with its text.
            Log.d("-----------", "" + e);
            Toast.makeText(getApplicationContext(),""+e,Toast.LENGTH_LONG).show();
        }
    }
    private byte[] toJpegBytes(Bitmap bitmap)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps full JPEG quality for the thumbnails.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
    /**
     * Counts matching rows by display name, so buckets that share a name are counted together. It
     * returns 0 when there are no rows or the query throws.
     */
    private int countBucketImages(String bucket_name)
    {
        try
        {
            final String order = MediaStore.Images.Media.DATE_TAKEN+" DESC";
            final String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME +" = ?";
            Cursor cur = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, new String[]{bucket_name}, order);
            int count = cur.getCount();
            cur.close();
            if(count > 0) {
                return count;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * PNG at quality 100 is lossless. The bytes travel as an Asset rather than inline in the data
     * map.
     */
    private static Asset toPngAsset(Bitmap bitmap) {
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        return Asset.createFromBytes(byteStream.toByteArray());
    }

    private void loadAlbums() {

        // The GROUP BY in the selection refers to projection positions 1 and 2 (BUCKET_ID and
        // BUCKET_DISPLAY_NAME), so reordering this array changes the grouping. Ordering by
        // MAX(DATE_TAKEN) puts the album with the most recent photo first.
        String[] projection = new String[] {MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA };
        // the selection closes the WHERE clause early to group rows per bucket
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                "1"+") GROUP BY 1,(2", null, "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");

        Log.v("ListingImages", " query count=" + cursor.getCount());
        // An empty cursor fails moveToFirst, so the loop is skipped and albums stays as it was.
        if(cursor.moveToFirst()) {
            String bucket;
            String date;
            String data;
            long bucketId;
            int bucketColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int bucketidColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            do {
                bucket = cursor.getString(bucketColumn);
                date = cursor.getString(dateColumn);
                data = cursor.getString(dataColumn);
                bucketId = cursor.getInt(bucketidColumn);
                // Rows with a null or empty bucket name are skipped, so albums can be shorter than
                // the query count.
                if(bucket != null && bucket.length() > 0) {
                    AlbumItem album = new AlbumItem();
                    album.setBucketId(bucketId);
                    album.setName(bucket);
                    album.setDateTaken(date);
                    album.setData(data);
                    // Each kept album runs one more MediaStore query to get its image count.
                    album.setCount(countBucketImages(bucket));
                    albums.add(album);
                    Log.v("ListingImages"," bucket=" + bucket + "  date_taken=" + date +"  _data=" + data + " bucket_id=" + bucketId);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Sends the selected image as a PNG asset of a sampled decode, not cropped. An index at or
     * past images.size() sends nothing but still logs the message below. Note that this item uses
     * the key "lev", not "level".
     */
    private void sendMainImage(int select_index)
    {
        PutDataMapRequest map_request = PutDataMapRequest.create("/mainimage");

        if(select_index < images.size()) {
            Asset asset_main;

            Bitmap img_bmp = decodeSampledBitmap(images.get(select_index).getPath(), 300, 300);
            asset_main = toPngAsset(img_bmp);

            map_request.getDataMap().putInt("lev", send_count);
            send_count++;
            map_request.getDataMap().putAsset("img", asset_main);
            PutDataRequest request = map_request.asPutDataRequest();
            Wearable.DataApi.putDataItem(googleApiClient, request);
        }
        Log.d("Images Sent ","Main Img sent ");
    }
    /**
     * Builds parallel arrays, so names[i] and counts[i] describe the same album, with counts
     * stored as floats. With no albums, empty arrays are still sent.
     */
    private void sendAlbumList(int num)
    {
        PutDataMapRequest map_request = PutDataMapRequest.create("/albums");
        String[] names = new String[albums.size()];
        float[] counts = new float[albums.size()];
        for(int i=0;i<albums.size();i++)
        {
            names[i] = albums.get(i).getName();
            counts[i] = albums.get(i).getCount();
        }

        map_request.getDataMap().putStringArray("albums",names);
        map_request.getDataMap().putFloatArray("counts",counts);
        map_request.getDataMap().putInt("count",send_count);
        send_count++;
        PutDataRequest request = map_request.asPutDataRequest();
        Wearable.DataApi.putDataItem(googleApiClient, request);
        Log.d("Images Sent ","Albums List sent ");
    }

    /**
     * The first pass only fills outWidth and outHeight without allocating pixels. The second pass
     * decodes at the computed sample size, for example a 4000x3000 file with a 300x300 request
     * comes back as 500x375.
     */
    public Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

}
