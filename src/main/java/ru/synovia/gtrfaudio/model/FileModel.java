/*
 * Room entity for one file record; uid is auto-assigned when the record is inserted with uid 0,
 * and only title is nullable.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class FileModel implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public long uid;

    public int file_id;
    public String title;
    public int duration;
    public int size;
    public int audio_id;
    public int compilation_id;
}
