package com.ji.gallerywear;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class ImageQuery {

    /**
     * Returns the ImageItems of every row of a MediaStore images cursor, in the cursor's order.
     */
    public static List<ImageItem> fromCursor(Cursor cursor, MediaType type) {
        List<ImageItem> items = new ArrayList<ImageItem>();
        int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            items.add(new ImageItem(cursor.getString(dataColumn)));
        }
        return items;
    }
}
