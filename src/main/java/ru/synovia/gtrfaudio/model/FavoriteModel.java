/*
 * Room entity for one favorite audio entry. uid is auto-assigned, while ids starts at 0 and
 * name_list at an empty string.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class FavoriteModel implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public long uid;

    public int audio_id;
    public int compilation_id;
    public long ids = 0;
    public String name_list = "";
}
