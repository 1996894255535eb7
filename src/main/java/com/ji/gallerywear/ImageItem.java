package com.ji.gallerywear;

/**
 * One picture: its file path, MediaStore's DATA column.
 */
public class ImageItem {

    private final String path;

    public ImageItem(String path) {
        this.path = path;
    }
    public String getPath() {
        return path;
    }
}
