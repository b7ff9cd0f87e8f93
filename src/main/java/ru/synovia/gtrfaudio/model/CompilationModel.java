/*
 * Room entity for one compilation row, also Serializable. Its four image URLs are stored in flat
 * columns, while the nested image object and the audio list are held in memory only and are never
 * written to the table.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;

@Entity
public class CompilationModel implements Serializable {

    @PrimaryKey(autoGenerate = true)
    public long uid;

    public int compilation_id;
    public String title;
    public int all_audio;
    public int free_audio;
    public String code;

    /**
     * Flat copies of the image URLs; these, not img_urls, are what the insert writes and what
     * reads fill in.
     */
    public String img164x92;
    public String img328x184;
    public String img492x276;
    public String img656x368;

    /**
     * Not persisted; rows read back leave it null, so code that needs image URLs from a stored
     * compilation must use the flat fields.
     */
    @Ignore
    public ImgUrlsModel img_urls;
    /**
     * An inner, non-static class, so each instance holds a reference to its enclosing
     * CompilationModel, which is Serializable as well.
     */
    public class ImgUrlsModel implements Serializable {
        public String img164x92;
        public String img328x184;
        public String img492x276;
        public String img656x368;
    }

    /**
     * Not stored; audio rows are tied to a compilation through compilation_id and loaded
     * separately by the audio DAO's getAll.
     */
    @Ignore
    public ArrayList<AudioModel> audio_list;
}
