/*
 * Room entity for one audio track row, also Serializable; every field except files maps to a
 * column, and compilation_id is the value the audio DAO's getAll filters on.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;

@Entity
public class AudioModel implements Serializable {

    /**
     * A value of 0 means no key yet: the insert turns it into NULL so SQLite picks the key.
     */
    @PrimaryKey(autoGenerate = true)
    public long uid;

    public int audio_id;
    public String title;
    public int year;
    public String short_description;
    public String full_description;
    public boolean monetization_status;
    public int duration;
    public int sum_size;

    @ColumnInfo(name = "compilation_id")
    public int compilation_id;

    public String author;
    public String text_author;
    public String artists;

    /**
     * Not persisted; stays null on objects read from the table.
     */
    @Ignore
    public ArrayList<FileModel> files;
}
