/*
 * Serializable container for a list of sections. Its nested SectionModel is the Room entity stored
 * in the SectionModel table.
 */
package ru.synovia.gtrfaudio.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SectionsModel implements Serializable {
    public ArrayList<SectionModel> sections;

    @Entity
    public static class SectionModel implements Serializable {
        /**
         * Leave uid at 0 on new rows so the insert gets a generated key.
         */
        @PrimaryKey(autoGenerate = true)
        public long uid;

        public String code;
        public String title;
        // Not stored in the SectionModel table
        @Ignore
        public List<CompilationModel> compilations;
    }
}
