/*
 * Declares the Room queries for the favorites table: listing, inserting, deleting one entity,
 * clearing all rows or only those with one ids value, and looking up or removing rows by audio_id.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavoriteDao {
    @Query("SELECT * FROM FavoriteModel")
    List<FavoriteModel> getAll();

    @Insert
    void insertAll(FavoriteModel... favorites);

    @Delete
    void delete(FavoriteModel favorite);

    @Query("DELETE FROM favoritemodel")
    void deleteAll();

    /**
     * ids is the list's id, so this removes exactly the rows of that list.
     */
    @Query("DELETE FROM favoritemodel WHERE ids = :ids")
    void deleteAllList(long ids);

    /**
     * Returns the first matching favorite or null, so callers can use it as a presence check for
     * one audio.
     */
    @Query("SELECT * FROM FavoriteModel WHERE audio_id LIKE :audio_id LIMIT 1")
    FavoriteModel check(int audio_id);

    /**
     * Removes every row with that audio_id, not only the one that check returns.
     */
    @Query("DELETE FROM favoritemodel WHERE audio_id LIKE :audio_id")
    void deleteRow(int audio_id);
}
