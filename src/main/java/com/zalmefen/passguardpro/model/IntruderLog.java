/*
 * Immutable holder of an id, a long timestamp, a photo path and a details string, all fixed by the
 * constructor and read through getters.
 */
package com.zalmefen.passguardpro.model;

public class IntruderLog {
    private String id;
    private long timestamp;
    private String photoPath;
    private String details;

    public IntruderLog(String id, long timestamp, String photoPath, String details) {
        this.id = id;
        this.timestamp = timestamp;
        this.photoPath = photoPath;
        this.details = details;
    }

    public String getId() { return id; }
    public long getTimestamp() { return timestamp; }
    public String getPhotoPath() { return photoPath; }
    public String getDetails() { return details; }
}
