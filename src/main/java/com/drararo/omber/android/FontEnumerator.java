/*
 * Scans the user's fonts folder first and then the system fonts folder, each in sorted path order,
 * and builds one JSON array of font records that onPostExecute hands to the callback on the main
 * thread. A cache object keyed by path is read at the start and replaced by a fresh one holding
 * only the fonts found in this pass, so deleted files drop out of it. readNames does the binary
 * parsing, and it is only called for files whose cached size or modification time no longer match.
 */
package com.drararo.omber.android;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lists the font files (.ttf, .otf) of the user's fonts folder and of Android's system fonts
 * folder as a JSON array, one object per font: its path, and the family and style names read
 * from the file's name table. What was read is kept in the cache folder, so a font file that
 * hasn't changed is not read again. Runs off the main thread and calls back on it.
 */
public class FontEnumerator extends AsyncTask<Void, Void, String> {

    /**
     * Receives the JSON array text, or null when the pass failed with a JSON or write error.
     */
    public interface Callback {
        void callback(String json);
    }

    static final File SYSTEM_FONTS_DIR = new File("/system/fonts");
    static final String CACHE_FILE_NAME = "fonts.json";

    final Callback callback;
    final File cacheDir;
    final File fontsDir;

    public FontEnumerator(Callback callback, File cacheDir, File fontsDir) {
        this.callback = callback;
        this.cacheDir = cacheDir;
        this.fontsDir = fontsDir;
    }

    @Override
    protected String doInBackground(Void... voids) {
        File cacheFile = new File(cacheDir, CACHE_FILE_NAME);
        JSONObject cache = new JSONObject();
        try {
            // A missing or unparsable cache leaves the empty object, so every font is read from
            // its file on this pass.
            cache = new JSONObject(new String(FileManagement.readFile(cacheFile), StandardCharsets.UTF_8));
        } catch (IOException | JSONException ignored) {
            // no cache yet
        }
        try {
            JSONObject newCache = new JSONObject();
            JSONArray fonts = new JSONArray();
            // User fonts come first, so their records lead the array.
            for (File dir : new File[]{fontsDir, SYSTEM_FONTS_DIR}) {
                File[] files = dir.listFiles((d, name) -> {
                    String lower = name.toLowerCase(Locale.ROOT);
                    return lower.endsWith(".ttf") || lower.endsWith(".otf");
                });
                // a folder that doesn't exist has no fonts
                if (files == null) continue;
                // Sorting by path gives a stable order from pass to pass, e.g. a.ttf before b.otf.
                Arrays.sort(files);
                for (File file : files) {
                    String path = file.getPath();
                    JSONObject font = cache.optJSONObject(path);
                    // A record is reused only when both its stored modification time and size
                    // still equal the file's; a file of the same size whose time changed is read
                    // again.
                    if (font == null || font.optLong("modified") != file.lastModified()
                            || font.optLong("size") != file.length()) {
                        String[] names = readNames(file);
                        // A file without a usable name table is left out of both the list and the
                        // new cache, so it is tried again on the next pass.
                        if (names == null) continue;
                        font = new JSONObject().put("path", path).put("family", names[0])
                                .put("style", names[1]).put("modified", file.lastModified())
                                .put("size", file.length());
                    }
                    newCache.put(path, font);
                    fonts.put(font);
                }
            }
            // The cache is rewritten on every pass; a write failure lands in the catch below, and
            // the callback then gets null instead of the list.
            FileManagement.writeFile(cacheFile, newCache.toString().getBytes(StandardCharsets.UTF_8));
            return fonts.toString();
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String json) {
        callback.callback(json);
    }

    /**
     * The family (name id 1) and style (name id 2) of a TrueType or OpenType font, from the
     * Unicode and Windows records of its name table, or null when the file has none.
     */
    static String[] readNames(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Skips the 4-byte version to reach the table count; the directory of 16-byte records
            // starts at offset 12, so record 2 is read at 12 + 32 = 44.
            in.seek(4);
            int numTables = in.readUnsignedShort();
            for (int i = 0; i < numTables; i++) {
                in.seek(12 + 16 * i);
                if (in.readInt() != 0x6e616d65) continue; // 'name'
                // Skips the checksum to reach the table's offset, read as unsigned 32 bits so
                // large offsets don't turn negative.
                in.skipBytes(4);
                long table = in.readInt() & 0xffffffffL;
                // Skips the format field; the record count and the string storage offset follow,
                // the latter relative to the table start.
                in.seek(table + 2);
                int count = in.readUnsignedShort();
                long strings = table + in.readUnsignedShort();
                String[] names = new String[2];
                for (int r = 0; r < count; r++) {
                    // Each 12-byte name record follows the 6-byte header and holds platform,
                    // encoding, language, name id, length and offset; encoding and language are
                    // skipped.
                    in.seek(table + 6 + 12 * r);
                    int platform = in.readUnsignedShort();
                    in.skipBytes(4);
                    int nameId = in.readUnsignedShort();
                    int length = in.readUnsignedShort();
                    int offset = in.readUnsignedShort();
                    // Only Unicode (0) and Windows (3) platform records are taken, their strings
                    // decoded as UTF-16BE, and the first match for each id wins.
                    if ((platform != 0 && platform != 3) || nameId < 1 || nameId > 2 || names[nameId - 1] != null)
                        continue;
                    byte[] bytes = new byte[length];
                    in.seek(strings + offset);
                    in.readFully(bytes);
                    names[nameId - 1] = new String(bytes, StandardCharsets.UTF_16BE);
                }
                // A style without a family counts as no names; a family without a style is
                // returned with names[1] null.
                return names[0] == null ? null : names;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when there is no name table or reading failed; for example, a zero-filled file
        // reads a table count of 0 and never enters the loop.
        return null;
    }
}
