/*
 * Declares the Room queries for compilation rows: all rows, the rows of one section code, one
 * title by compilation_id, the summed audio count of a section, batch insert, deleting one entity
 * and clearing the table.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CompilationDao {

    @Query("SELECT * FROM compilationmodel")
    List<CompilationModel> getAll();

    @Query("SELECT * FROM compilationmodel WHERE code LIKE :code")
    List<CompilationModel> getAllFromSection(String code);

    /**
     * Returns null when no row matches; with several matches the first row's title is returned.
     */
    @Query("SELECT title FROM compilationmodel WHERE compilation_id LIKE :id")
    String getTitle(int id);

    /**
     * Adds up all_audio over the matching compilations; for example, 4 and 6 give 10.
     */
    @Query("SELECT SUM(all_audio) FROM compilationmodel WHERE code LIKE :code")
    int getCount(String code);

    @Insert
    void insertAll(CompilationModel... compilations);

    @Delete
    void delete(CompilationModel user);

    @Query("DELETE FROM compilationmodel")
    void deleteAll();
}
