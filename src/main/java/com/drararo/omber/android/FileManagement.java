/*
 * Static helpers that read and write drawings, thumbnails and raw bytes, either as local files or
 * through content-resolver URIs. Every byte copy (copyFile, readFile, readInputStream, readUri,
 * copyOutFile, writeFile) goes through copyStreams, and callers own and close the streams.
 * saveOmberDrawingSafe writes file URIs to a timestamped temporary file in the same directory and
 * then renames it over the original. Other URIs are written through a descriptor opened with a
 * version-dependent mode. Gallery drawings are ".omber" files in the app's external files
 * directory, and each thumbnail sits beside its drawing with ".png" appended to the name.
 */
package com.drararo.omber.android;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileManagement {

    static String findUniqueTimestampFileName(File parentFile, String suffix) throws IOException {
        // Month, day and hour have no leading zeros, while minutes and seconds keep two digits, so
        // a time of 14:05:09 appears as "14h05m09s" after the date part.
        String timestamp = new SimpleDateFormat("yyyy-M-d H'h'mm'm'ss's'").format(new Date());
        String timestampFileBase = new File(parentFile, timestamp).getPath();
        // The parent directory is joined to the timestamp first, so any collision variants stay in
        // that same directory.
        return findUniqueVariation(timestampFileBase, "-", suffix);
    }

    /**
     * The plain name is tried first, then separator plus 1, 2 and so on. For base "d", separator
     * "-" and suffix ".omber", this gives "d.omber", "d-1.omber", "d-2.omber", and the first name
     * with no existing file is returned as a canonical path.
     */
    static String findUniqueVariation(String filenameBase, String separator, String suffix) throws IOException {
        File file = new File(filenameBase + suffix);
        int i = 0;
        while(file.exists()){
            i++;
            file = new File(filenameBase + separator + i + suffix);
        }

        return file.getCanonicalPath();
    }

    /**
     * @deprecated This only works with paths on the local file system.
     */
    @Deprecated
    static boolean saveOmberDrawing(String path, String content) {
        // A null path yields false without touching the file system.
        if(path == null){
            return false;
        }
        try {
            File f = new File(path);
            // Append is false, so an existing file is truncated and fully overwritten.
            try (OutputStream out = new FileOutputStream(f, false)) { // TODO: backup the old file first
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(destination)) {
            copyStreams(in, out);
        }
    }

    /**
     * Reads in chunks of 8192 bytes. The loop ends when read returns -1 at end of stream, and also
     * on a 0-byte read. Neither stream is closed or flushed here.
     */
    private static void copyStreams(InputStream in, OutputStream out) throws IOException {
        byte buf[] = new byte[8192];
        int len = in.read(buf);
        while (len > 0) {
            out.write(buf,0,len);
            len = in.read(buf);
        }
    }

    public static byte[] readFile(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return readInputStream(in);
        }
    }

    public static byte[] readInputStream(InputStream in) throws IOException {
        // Closing a ByteArrayOutputStream has no effect, so the array is still fully readable
        // after the try block.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copyStreams(in, out);
            return out.toByteArray();
        }
    }

    public static void copyOutFile(Context context, File source, Uri destination) throws IOException {
        // The output stream wraps the descriptor's file descriptor, so resources close in reverse
        // order (out, then pfd, then in).
        try (FileInputStream in = new FileInputStream(source);
             ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(destination, getAccessModeForSafWrite());
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            copyStreams(in, out);
        }
    }

    public static byte[] readUri(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return readInputStream(in);
        }
    }

    /**
     * A "t" in the mode asks for truncation, so a shorter save leaves no leftover tail bytes from
     * the old content. Android S and later get "wt", Q up to R get "rwt", and older versions get
     * plain "w".
     */
    private static String getAccessModeForSafWrite(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            return "wt";
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            return "rwt";
        }else{
            return "w";
        }
    }


    /**
     * Writes the drawing either to a "file" uri (via a temporary file that replaces the
     * original) or to a document uri.
     */
    static boolean saveOmberDrawingSafe(Context context, Uri uri, String content) {
        // A null URI yields false before any I/O is attempted.
        if(uri == null){
            return false;
        }

        if("file".equals(uri.getScheme())) {
            String path = uri.getPath();
            try{
                File file = new File(path);
                // The temporary file is named from the current time in the target's own directory,
                // so the later rename moves it within that directory.
                File tempFile = new File(findUniqueTimestampFileName(file.getParentFile(), ".omber"));

                try (OutputStream out = new FileOutputStream(tempFile, false)) {
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                }

                // Only reached after the temp write succeeded; an IOException above leaves the
                // original file as it was. The rename replaces the original in one step, and a
                // failed rename leaves it too.
                if(!tempFile.renameTo(file)){
                    return false;
                }
            }catch(IOException e){
                e.printStackTrace();
                return false;
            }
        }else {
            // Any URI scheme other than "file" is written through the content resolver and
            // overwritten in place, without a temporary copy.
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, getAccessModeForSafWrite());
                 FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * An empty array produces an empty, truncated file.
     */
    public static void writeFile(File destination, byte[] contents) throws IOException {
        try (FileOutputStream out = new FileOutputStream(destination)) {
            copyStreams(new ByteArrayInputStream(contents), out);
        }
    }

    // InputStream whose calls block until the underlying stream has been set
    public static class BlockingInputStreamForwarder extends InputStream {
        /**
         * Stays null until setInputStream is called; every overridden method waits on it first.
         */
        InputStream in;

        /**
         * The loop re-checks after each wake-up. An interrupt does not end the wait, so a caller
         * blocks until a stream is actually set.
         */
        private synchronized void waitForInputStream(){
            while(in == null){
                try {
                    this.wait();
                }catch(InterruptedException e){
                    // pass; keep waiting
                }
            }
        }

        /**
         * notifyAll releases every thread blocked in waitForInputStream, not just one.
         */
        public synchronized void setInputStream(InputStream in){
            this.in = in;
            this.notifyAll();
        }

        @Override
        public int read() throws IOException {
            waitForInputStream();
            return in.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            waitForInputStream();
            return in.read(b);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            waitForInputStream();
            return in.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            waitForInputStream();
            return in.skip(n);
        }

        @Override
        public int available() throws IOException {
            waitForInputStream();
            return in.available();
        }

        @Override
        public void close() throws IOException {
            // Closing also waits, so closing before a stream is supplied blocks the caller.
            waitForInputStream();
            in.close();
        }

        @Override
        public void mark(int readlimit) {
            waitForInputStream();
            in.mark(readlimit);
        }

        @Override
        public void reset() throws IOException {
            waitForInputStream();
            in.reset();
        }

        @Override
        public boolean markSupported() {
            waitForInputStream();
            return in.markSupported();
        }
    };

    static boolean saveOmberThumbnail(Uri uri, String content) {
        if(uri == null){
            return false;
        }
        // Only "file" URIs are handled; any other scheme returns false.
        if(!"file".equals(uri.getScheme())) {
            return false; // TODO: support saving thumbnails with SAF
        }
        String path = uri.getPath();
        if(content == null){
            return false;
        }

        try {
            // The thumbnail path is the drawing path plus ".png", matching the name
            // getThumbnailFileForOmberGalleryFile looks for.
            File f = new File(path + ".png");
            try (OutputStream out = new FileOutputStream(f, false)) { // TODO: backup the old file first
                out.write(Base64.decode(content, Base64.DEFAULT));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    static String getDocumentDisplayName(Context context, Uri uri){
        if(uri == null){
            return null;
        }
        // Content URIs are resolved through a DISPLAY_NAME query; a null cursor or any exception
        // during the query yields null.
        if(!"file".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if(c == null){
                    return null;
                }
                // If the cursor is empty, moveToFirst fails and getString throws, and the catch
                // turns that into null.
                c.moveToFirst();
                return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }catch(Exception e){
                return null;
            }
        }else{
            // File URIs use the last path segment, so a path ending in "/a.omber" gives "a.omber".
            List<String> pathSegments = uri.getPathSegments();
            return pathSegments.get(pathSegments.size()-1);
        }
    }

    public static File[] getOmberGalleryFileList(Context context){
        // listFiles returns null when the directory cannot be listed, and this is replaced by an
        // empty array just below.
        File[] fileList = context.getExternalFilesDir(null).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".omber");
            }
        });
        if(fileList == null){
            fileList = new File[0];
        }

        Arrays.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // from most recent down
                return -Long.compare(f1.lastModified(), f2.lastModified());
            }
        });

        return fileList;
    }

    public static File getThumbnailFileForOmberGalleryFile(Context context, String omberFilename){
        File gallery = context.getExternalFilesDir(null);
        // A drawing "a.omber" maps to "a.omber.png" in the app's external files directory.
        File thumbnail = new File(gallery, omberFilename + ".png");
        // A missing thumbnail returns null rather than a File, so callers must check for null.
        if(thumbnail.exists()){
            return thumbnail;
        }else{
            return null; // no thumbnail
        }
    }
}
