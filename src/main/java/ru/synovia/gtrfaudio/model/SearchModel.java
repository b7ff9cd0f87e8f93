/*
 * Serializable holder for one page of audio search results with its offset, limit and count.
 */
package ru.synovia.gtrfaudio.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchModel implements Serializable {
    public int offset;
    public int limit;
    public int count;
    public ArrayList<AudioModel> items;
}
