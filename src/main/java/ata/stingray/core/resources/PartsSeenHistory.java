/*
 * Holds two maps keyed by integer, one to per-string Long values and one to single Longs; clear
 * removes the app-private file named FILENAME through Context.deleteFile.
 */
package ata.stingray.core.resources;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * History of seen parts, kept in a private JSON file.
 */
public class PartsSeenHistory {
    public static final String FILENAME = "seen_built_parts.json";
    
    public static void clear(Context c) {
        c.deleteFile(FILENAME);
    }
    
    public PartsSeenHistory() {
    } 
    
    public Map<Integer, Map<String, Long>> lastViewedCategory = new HashMap<>();
    public Map<Integer, Long> lastInstalled = new HashMap<>();
}
