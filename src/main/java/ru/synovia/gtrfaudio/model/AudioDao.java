/*
 * Declares the Room queries for stored audio rows: listing the rows of one compilation, fetching
 * one row by audio_id, inserting a batch, deleting one entity and clearing the table.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AudioDao {
    @Query("SELECT * FROM audiomodel WHERE compilation_id LIKE :compilation_id")
    List<AudioModel> getAll(int compilation_id);

    /**
     * Returns null when no row has that audio_id.
     */
    @Query("SELECT * FROM audiomodel WHERE audio_id = :audio_id LIMIT 1")
    AudioModel getByAudioId(int audio_id);

    @Insert
    void insertAll(AudioModel... audios);

    @Delete
    void delete(AudioModel audio);

    @Query("DELETE FROM audiomodel")
    void deleteAll();
}
