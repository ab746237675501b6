package puzzles.engine.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/** Loads each typeface from the assets once and hands out the same instance after that. */
public class TypefaceManager {

    /**
     * Keyed by asset path. Entries are never removed, so each loaded font stays for the life of
     * the process.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized because HashMap is not thread-safe, and the lookup and the put must happen as
     * one step.
     */
    public static synchronized Typeface createFromAsset(AssetManager assets, String path) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            cache.put(path, typeface);
        }
        return typeface;
    }
}
