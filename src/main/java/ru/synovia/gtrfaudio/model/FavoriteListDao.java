/*
 * Declares the Room queries on the favoritelistmodel table, which identifies groups by name. Rows
 * are matched with name =, so a null argument matches nothing and every row sharing a name is
 * affected together.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavoriteListDao {
    @Insert
    void insertAll(FavoriteListModel... list_favorit);

    @Delete
    void delete(FavoriteListModel el);

    @Query("DELETE FROM favoritelistmodel WHERE name = :name")
    void deleteRow(String name);

    @Query("DELETE FROM favoritelistmodel")
    void deleteAll();

    @Query("UPDATE favoritelistmodel SET name= :new_name WHERE name= :current_name")
    void updateNameOfGroup(String current_name, String new_name);

    @Query("SELECT * FROM favoritelistmodel")
    List<FavoriteListModel> getAll();

    @Query("SELECT * FROM favoritelistmodel WHERE name = :name")
    FavoriteListModel check(String name);
}
