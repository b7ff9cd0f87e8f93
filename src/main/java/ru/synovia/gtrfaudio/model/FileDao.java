/*
 * Declares Room operations on the filemodel table: batch insert, delete by entity, delete all, and
 * two lookups that return every file for an audio_id, optionally narrowed to one compilation_id.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FileDao {
    @Insert
    void insertAll(FileModel... files);

    @Delete
    void delete(FileModel file);

    @Query("DELETE FROM filemodel")
    void deleteAll();

    @Query("SELECT * FROM filemodel WHERE compilation_id = :compilation_id AND audio_id = :audio_id")
    List<FileModel> getAll(int compilation_id, int audio_id);

    @Query("SELECT * FROM filemodel WHERE audio_id = :audio_id")
    List<FileModel> getAll(int audio_id);
}
