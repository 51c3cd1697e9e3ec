/*
 * Value object for one saved scan, holding its type code, content, thumb, optional hint, and
 * creation and update times in milliseconds.
 */
package com.br.syderix.content;

import android.text.TextUtils;

import com.br.syderix.L;

import java.util.Objects;

public class Record {

    private static final String TAG = L.toLogTag(Record.class);
    private int mType;
    private String mContent;
    private String mThumb;
    private String mHint;
    private long mCreate;
    private long mUpdate;

    /**
     * Type codes that RecordManager stores in the record table's type column.
     */
    public static interface Type {
        int TEXT = 0;
        int HTTP_URL = 1;
        int TEL = 2;
        int CONTACT = 3;
        int EMAIL = 4;
        int WIFI = 5;
    }

    /**
     * A new record gets the current time for both creation and update.
     */
    public Record(int type, String content, String thumb) {
        mType = type;
        mContent = content;
        mThumb = thumb;
        mCreate = System.currentTimeMillis();
        mUpdate = mCreate;
    }

    public Record(int type, String content, String thumb, long create, long update) {
        // Delegating first stamps the current time, which the two assignments then overwrite with
        // the stored values.
        this(type, content, thumb);
        mUpdate = update;
        mCreate = create;
    }

    public void setHint(String hint) {
        mHint = hint;
    }

    public String getHint() {
        return mHint;
    }

    /**
     * Falls back to the content when the hint is null or empty, so a hint of "" returns the
     * content.
     */
    public String getHintOrContent() {
        return !TextUtils.isEmpty(mHint) ? mHint : mContent;
    }

    public long getCreateTime() {
        return mCreate;
    }

    public long getUpdateTime() {
        return mUpdate;
    }

    public int getType() {
        return mType;
    }

    public String getThumb() {
        return mThumb;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    public boolean equals(Object other) {
        // Hint and both times are ignored, so a record read back from the database equals the one
        // inserted whenever type, content and thumb match.
        boolean same = true;
        if (other != this) {
            if (other == null || other.getClass() != getClass()) {
                same = false;
            } else {
                Record r = (Record) other;

                if (r.mType != mType || !(mContent.equals(r.mContent)) || !mThumb.equals(r.mThumb)) {
                    same = false;
                }
            }
        }
        return same;
    }

    @Override
    public int hashCode() {
        // The fields equals compares, so equal records hash alike.
        return Objects.hash(mType, mContent, mThumb);
    }
}
