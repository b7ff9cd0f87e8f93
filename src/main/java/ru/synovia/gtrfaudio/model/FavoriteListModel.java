/*
 * Room entity for one named favorites group; ids is assigned by SQLite when the group is inserted
 * with ids 0.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

@Entity
public class FavoriteListModel implements Serializable {
    @PrimaryKey(autoGenerate = true)
    public long ids;
    public String name;
}
