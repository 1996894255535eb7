/*
 * Plain holder for one album's bucket id, name, date taken, data string and picture count, each
 * set one by one after construction; only name and count can be read back.
 */
package com.ji.gallerywear;

/**
 * One bucket of the album list.
 */
public class AlbumItem {

    private long bucketId;
    private String name, dateTaken, data;
    private int count;

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setDateTaken(String dateTaken) {
        this.dateTaken = dateTaken;
    }
    public void setData(String data) {
        this.data = data;
    }
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
}
