/*
 * Carries one download between the DownloadManager and the portal: its descriptive metadata,
 * remote and local file locations, progress, playback position and size. Equality and the hash
 * code use only the id, so two objects for the same enqueue id match in collections even when
 * their progress, status or paths differ.
 */
package com.evlazo.android.fokusonlibrary.model;

import java.io.Serializable;

/**
 * A file the portal asked to download. The id is the DownloadManager's enqueue id as a decimal
 * string; downloadManagerStatus is the manager's last status, -1 until it was synced. Field names
 * are the portal's JSON keys, as the download is handed back to it through Gson.
 */
public class Download implements Serializable {

    /**
     * Kept fixed so that serialized downloads still read back after compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 6120465811932470514L;

    private String id;
    private String uuid;
    private String title;
    private String type;
    private String metadata;
    private long duration;
    private String originUrl;
    private long expire;
    private String assetLocalPath;
    private String assetUrl;
    private String imageUrl;
    private String imageId;
    private String imageAssetLocalPath;
    private String imageAssetUrl;
    private int downloadProgress;
    private int downloadStatus;
    /**
     * Gson builds this class through its no-argument constructor, so this -1 stays when the JSON
     * lacks the key.
     */
    private int downloadManagerStatus = -1;
    private long lastPosition;
    private long lastViewed;
    private long size;
    private String filename;
    private String extension;

    public String getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so a download should not be re-identified while
     * it is held in a HashSet or used as a HashMap key.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public String getAssetLocalPath() {
        return assetLocalPath;
    }

    public void setAssetLocalPath(String assetLocalPath) {
        this.assetLocalPath = assetLocalPath;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageAssetLocalPath() {
        return imageAssetLocalPath;
    }

    public void setImageAssetLocalPath(String imageAssetLocalPath) {
        this.imageAssetLocalPath = imageAssetLocalPath;
    }

    public String getImageAssetUrl() {
        return imageAssetUrl;
    }

    public void setImageAssetUrl(String imageAssetUrl) {
        this.imageAssetUrl = imageAssetUrl;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    /**
     * Returns -1 for a download whose status was never set.
     */
    public int getDownloadManagerStatus() {
        return downloadManagerStatus;
    }

    public void setDownloadManagerStatus(int downloadManagerStatus) {
        this.downloadManagerStatus = downloadManagerStatus;
    }

    public long getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    public long getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(long lastViewed) {
        this.lastViewed = lastViewed;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }


    /**
     * Two downloads are the same when they have the same manager id.
     */
    @Override
    public boolean equals(Object o) {
        // Same reference, so the id comparison is skipped.
        if (this == o) {
            return true;
        }
        // Also returns false for null; an instance of a subclass counts as a Download here.
        if (!(o instanceof Download)) {
            return false;
        }
        // The cast is safe after the instanceof check above.
        Download other = (Download) o;
        // Two downloads with id "42" are equal even when their titles differ; two downloads with
        // null ids are equal too.
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, the same as every other download without an id.
        return id != null ? id.hashCode() : 0;
    }
}
