/*
 * Holds one person's name, media, two audio URIs and selection flag, and builds such a record from
 * a database cursor row. from looks up every column by name on the cursor's current row, fills a
 * new Person and a nested Media, and returns them; the remaining methods are plain getters and
 * setters. Being Serializable, a whole Person can be written out and read back as one object.
 */
package com.zalririx.peekaboo.model;

import android.database.Cursor;

import com.zalririx.peekaboo.db.Tables;

import java.io.Serializable;

public class Person implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 8217273947095801856L;

    private long id;
    private String name;
    private Media media;
    private String babyNameAudioUri;
    private String babyBooAudioUri;
    /**
     * Stored as an integer column; only the value 1 reads back as true.
     */
    private boolean selected;

    /**
     * The cursor must already be positioned on a row; columns are found by name, so their order in
     * the query does not matter.
     */
    public static Person from(Cursor cursor) {
        Person p = new Person();
        Media m = new Media();

        int idColumnIndex = cursor.getColumnIndex(Tables.PersonTable.Columns.ID);
        int nameColumnIndex = cursor.getColumnIndex(Tables.PersonTable.Columns.NAME);
        int mediaTypeColumnIndex = cursor.getColumnIndex(Tables.PersonTable.Columns.MEDIA_TYPE);
        int mediaUriColumnIndex = cursor.getColumnIndex(Tables.PersonTable.Columns.MEDIA_URI);
        int babyNameAudioUriColumnIndex = cursor.getColumnIndex(Tables.PersonTable.Columns.BABY_NAME_AUDIO_URI);
        int babyBooAudioUriColumnIndex = cursor.getColumnIndex(Tables.PersonTable.Columns.BABY_BOO_AUDIO_URI);
        int selectedColumnIndex = cursor.getColumnIndex(Tables.PersonTable.Columns.SELECTED);

        p.setId(cursor.getLong(idColumnIndex));
        p.setName(cursor.getString(nameColumnIndex));
        p.setSelected(cursor.getInt(selectedColumnIndex) == 1);
        p.setBabyNameAudioUri(cursor.getString(babyNameAudioUriColumnIndex));
        p.setBabyBooAudioUri(cursor.getString(babyBooAudioUriColumnIndex));

        // valueOf needs the exact constant name, PHOTO or VIDEO; any other stored text throws
        // IllegalArgumentException, and a null value throws NullPointerException.
        m.setType(MediaType.valueOf(cursor.getString(mediaTypeColumnIndex)));
        m.setUri(cursor.getString(mediaUriColumnIndex));
        p.setMedia(m);

        return p;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public String getBabyNameAudioUri() {
        return babyNameAudioUri;
    }

    public void setBabyNameAudioUri(String babyNameAudioUri) {
        this.babyNameAudioUri = babyNameAudioUri;
    }

    public String getBabyBooAudioUri() {
        return babyBooAudioUri;
    }

    public void setBabyBooAudioUri(String babyBooAudioUri) {
        this.babyBooAudioUri = babyBooAudioUri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
