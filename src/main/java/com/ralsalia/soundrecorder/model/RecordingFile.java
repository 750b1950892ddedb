/*
 * Holds one recording's id, file data string, last change time, duration and private flag, each
 * with a getter and a setter and no checks. Being Serializable, it can be written with Java
 * serialization, for example into a Bundle or an Intent extra.
 */
package com.ralsalia.soundrecorder.model;

import java.io.Serializable;

/**
 * One recording as the media store lists it.
 */
public class RecordingFile implements Serializable {
    private long mFileId;
    private String mFileData;
    private long mLastModifyTime;
    /**
     * The duration is an int, unlike the id and time, which are longs.
     */
    private int mDuration;
    private boolean mPrivate;

    public long getFileId() {
        return mFileId;
    }

    public void setFileId(long fileId) {
        mFileId = fileId;
    }

    public String getFileData() {
        return mFileData;
    }

    public void setFileData(String fileData) {
        mFileData = fileData;
    }

    public long getLastModifyTime() {
        return mLastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        mLastModifyTime = lastModifyTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        mPrivate = isPrivate;
    }
}
