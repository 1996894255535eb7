/*
 * Robolectric tests that drive BlackHoleService through the Watch harness: setUp writes four
 * pictures into a temporary folder, three in Camera and one in Screens, and starts the harness on
 * it. Each test sends watch requests as path=value strings and checks the PutDataRequests the
 * service puts back, decoded with DataLayer.read. Together they cover the album list,
 * two-at-a-time paging of a chosen album, main-image puts, messages, client lifecycle and
 * calculateInSampleSize.
 */
package com.ji.gallerywear;

import static com.ji.gallerywear.DataLayer.read;
import static com.ji.gallerywear.Watch.image;
import static com.ji.gallerywear.Watch.size;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BlackHoleServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Watch watch;

    @Before
    public void setUp() throws IOException {
        // The last argument becomes the file's modification time in seconds, which Watch.start
        // stores as DATE_TAKEN, so in Camera new.jpg (3) is newest and old.jpg (1) oldest.
        picture("Camera/old.jpg", 32, 32, 1);
        picture("Camera/mid.png", 64, 48, 2);
        picture("Camera/new.jpg", 1200, 900, 3);
        picture("Screens/shot.png", 20, 40, 4);
        // Must come after the pictures, since start reads the folder into the media provider only
        // once.
        watch = new Watch().start(folder.getRoot());
    }

    private void picture(String name, int width, int height, long taken) throws IOException {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        // The writer format is taken from the name's last three letters, jpg or png.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
        // lastModified is in milliseconds, so taken 3 becomes 3000.
        file.setLastModified(taken * 1000);
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * Asks for the next page and requires exactly one put in answer.
     */
    private DataMap page() {
        List<PutDataRequest> puts = watch.send("/imgreqs");
        assertEquals(1, puts.size());
        return read(puts.get(0));
    }

    @Test
    public void albumListNamesEachBucketOnceNewestFirstWithItsCount() {
        // A row with only DATE_TAKEN set has no bucket or name; although its 9000 ms is the newest
        // date, the expected list below leaves it out.
        ContentValues unnamed = new ContentValues();
        unnamed.put(MediaStore.Images.Media.DATE_TAKEN, 9000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, unnamed);
        // Level 0 and level 1 must give the same list: Screens first, since its one picture (4000
        // ms) is newer than any Camera picture, with counts 1 and 3 sent as floats.
        for (String request : new String[]{"/imgrequest=0", "/imgrequest=1"}) {
            List<PutDataRequest> puts = watch.send(request);
            assertEquals(1, puts.size());
            DataMap albums = read(puts.get(0));
            assertArrayEquals(new String[]{"Screens", "Camera"}, albums.getStringArray("albums"));
            assertArrayEquals(new float[]{1, 3}, albums.getFloatArray("counts"), 0);
        }
    }

    @Test
    public void chosenAlbumIsPagedTwoThumbnailsAtATimeNewestFirst() {
        watch.send("/selname=Camera");
        // The first page starts at new.jpg, and both thumbnails are 100x100 whatever the source's
        // shape.
        DataMap page = page();
        assertEquals(path("Camera/new.jpg"), page.getString("path"));
        assertEquals("100x100", size(page.getByteArray("img1")));
        assertEquals("100x100", size(page.getByteArray("img2")));
        // sec is expected true here, with old.jpg still to come, and false on the last page.
        assertTrue(page.getBoolean("sec"));
        page = page();
        assertEquals(path("Camera/old.jpg"), page.getString("path"));
        // Three pictures in pages of two leave one on the second page, so it has no img2.
        assertFalse(page.containsKey("img2"));
        assertFalse(page.getBoolean("sec"));
        // Once all pages are sent, a further request gets no put at all.
        assertTrue(watch.send("/imgreqs").isEmpty());
    }

    @Test
    public void albumRequestAtLevelZeroRestartsPagingAndOtherLevelsKeepThePlace() {
        watch.send("/selname=Camera");
        page();
        // Level 1 keeps the paging place, so the next page is the second, starting at old.jpg.
        watch.send("/imgrequest=1");
        assertEquals(path("Camera/old.jpg"), page().getString("path"));
        // Level 0 restarts paging, so the next page starts at new.jpg again.
        watch.send("/imgrequest=0");
        assertEquals(path("Camera/new.jpg"), page().getString("path"));
    }

    @Test
    public void nameWithoutPicturesKeepsThePreviousAlbumOrShowsTheErrorWhenThereIsNone() {
        // With no album chosen yet, an unknown name is expected to show a toast with the text of
        // an IndexOutOfBoundsException.
        watch.send("/selname=Nowhere");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.IndexOutOfBoundsException"));
        watch.send("/selname=Screens");
        // After Screens is chosen, an unknown name keeps Screens and shows no toast, so the count
        // stays at the first one.
        watch.send("/selname=Nowhere");
        assertEquals(path("Screens/shot.png"), page().getString("path"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void mainImageIsPutTwiceAsPngSampledNoLowerThanTheRequest() {
        watch.send("/selname=Camera");
        // One main-image request for index 0 is answered by two puts.
        List<PutDataRequest> puts = watch.send("/mainimgreq=0");
        assertEquals(2, puts.size());
        for (PutDataRequest put : puts) {
            // The image may come inline or as an Asset of the put, which Watch.image handles.
            byte[] png = image(put, read(put), "img");
            // Bytes 1 to 3 of the PNG signature spell PNG.
            assertEquals("PNG", new String(png, 1, 3));
            // new.jpg is 1200x900, so 600x450 means a sample size of 2.
            assertEquals("600x450", size(png));
        }
        // Index 3 lies past the three Camera pictures and gets no put.
        assertTrue(watch.send("/mainimgreq=3").isEmpty());
    }

    @Test
    public void likeMessageIsLoggedAsTextAndHomeDoesNothing() {
        // Paths that are not data items reach onMessageReceived as UTF-8 bytes; the accented
        // letter checks they are decoded as UTF-8.
        watch.send("/like=h\u00e9llo");
        watch.send("/home=x");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(watch.service.logTag);
        assertEquals("Like---h\u00e9llo", logs.get(logs.size() - 2).msg);
        assertEquals("onMessageReceived : /home", logs.get(logs.size() - 1).msg);
        // Neither message leads to any put.
        assertTrue(watch.layer.puts.isEmpty());
    }

    @Test
    public void serviceBuildsAWearableClientAndDisconnectsItWhenSuspendedOrDestroyed() {
        // A service built outside the harness still builds its own client with the Wearable API
        // and reads the two albums that setUp put in the provider.
        BlackHoleService service = Robolectric.buildService(BlackHoleService.class).create().get();
        assertTrue(service.googleApiClient.hasApi(Wearable.API));
        assertEquals(2, service.albums.size());
        watch.service.onConnectionSuspended(1);
        assertFalse(watch.layer.isConnected());
        // Reconnecting first shows that destroy itself disconnects the client.
        watch.layer.connect();
        watch.controller.destroy();
        assertFalse(watch.layer.isConnected());
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatKeepsBothSidesAboveTheRequest() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000x3000 divided by 8 gives 500x375, both sides still above 300, while 16 would give
        // 250x187, so 8 is expected.
        assertEquals(8, BlackHoleService.calculateInSampleSize(options, 300, 300));
        options.outWidth = 300;
        options.outHeight = 200;
        // At 300x200 the height is already below the request, so there is no reduction and the
        // result is 1.
        assertEquals(1, BlackHoleService.calculateInSampleSize(options, 300, 300));
    }
}
