package com.zalmefen.passguardpro.model;

import com.google.gson.Gson;

/**
 * One vault entry, stored as JSON with Gson. Types: 0 password, 1 photo or video, 2 document,
 * 3 note, 4 contact, 5 card, 6 finance. Cards and finance entries pack their extra fields into
 * username, password and notes (see createCard and createTransaction).
 */
public class VaultItem {
    private String id;
    private String title;
    private String username;
    private String password;
    private String notes;
    private long timestamp;
    private int type;
    private String mediaPath;
    private String thumbnailPath;
    private boolean isVideo;
    private String fileExtension;
    private String totpSecret;
    private String packageId;

    /** A password item (type 0); contacts use it too and then set type 4. */
    public VaultItem(String id, String title, String username, String password, String notes, long timestamp) {
        this.id = id;
        this.title = title;
        this.username = username;
        this.password = password;
        this.notes = notes;
        this.timestamp = timestamp;
        this.type = 0;
    }

    /** A photo or video item (type 1). */
    public VaultItem(String id, String title, String mediaPath, String thumbnailPath, boolean isVideo, long timestamp) {
        this.id = id;
        this.title = title;
        this.mediaPath = mediaPath;
        this.thumbnailPath = thumbnailPath;
        this.isVideo = isVideo;
        this.timestamp = timestamp;
        this.type = 1;
    }

    /** A document item (type 2). */
    public VaultItem(String id, String title, String mediaPath, String fileExtension, long timestamp) {
        this.id = id;
        this.title = title;
        this.mediaPath = mediaPath;
        this.fileExtension = fileExtension;
        this.timestamp = timestamp;
        this.type = 2;
    }

    /** A note (type 3); the content is kept in notes. */
    public VaultItem(String id, String title, String content, long timestamp) {
        this.id = id;
        this.title = title;
        this.notes = content;
        this.timestamp = timestamp;
        this.type = 3;
    }

    /** A card (type 5): number as username, holder as notes, "expiry|cvv" as password. */
    public static VaultItem createCard(String id, String label, String number, String holder, String expiry, String cvv, long timestamp) {
        VaultItem card = new VaultItem(id, label, number, expiry + "|" + cvv, holder, timestamp);
        card.type = 5;
        return card;
    }

    /**
     * A finance entry (type 6): amount as username, "category|account|INCOME" or
     * "category|account|EXPENSE" as password. The attachment path, if any, goes to mediaPath.
     */
    public static VaultItem createTransaction(String id, String title, String amount, String category, String account, boolean isIncome, String notes, String attachmentPath, long timestamp) {
        VaultItem entry = new VaultItem(id, title, amount, category + "|" + account + "|" + (isIncome ? "INCOME" : "EXPENSE"), notes, timestamp);
        entry.type = 6;
        entry.mediaPath = attachmentPath;
        return entry;
    }

    /** A deep copy for the version history, through the same Gson form the vault stores. */
    public VaultItem copy() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), VaultItem.class);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getMediaPath() { return mediaPath; }
    public String getThumbnailPath() { return thumbnailPath; }
    public boolean isVideo() { return isVideo; }
    public String getFileExtension() { return fileExtension; }
    public void setFileExtension(String fileExtension) { this.fileExtension = fileExtension; }
    public String getTotpSecret() { return totpSecret; }
    public void setTotpSecret(String totpSecret) { this.totpSecret = totpSecret; }
    public String getPackageId() { return packageId; }
}
