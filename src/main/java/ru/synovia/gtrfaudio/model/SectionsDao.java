/*
 * Room DAO for the SectionModel table that inserts batches, reads all rows and deletes all rows.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SectionsDao {
    /**
     * ABORT makes an insert with a duplicate uid fail instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(SectionsModel.SectionModel... sections);

    @Query("SELECT * FROM sectionmodel")
    List<SectionsModel.SectionModel> getAll();

    @Query("DELETE FROM sectionmodel")
    void deleteAll();

}
