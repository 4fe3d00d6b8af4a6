/*
 * Imports the game data into the target folder. A folder picked as a document tree is copied file
 * by file through the ContentResolver; a ZIP pack is extracted with its own reader over a
 * FileChannel (end of central directory, ZIP64 records, central directory, local headers; stored
 * and deflated entries). Progress goes to the listener, cancel() stops a running job, and every
 * message is one of the imp_* strings.
 */
package com.briralor.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.os.SystemClock;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Each job (importTree or extractPack) records its start time, walks its source, checks free space
 * against the total size, writes into target and returns a Result instead of throwing. The
 * cancelled, started and reported fields are shared by the helpers the job calls.
 */
final class GameImporter {
    interface Progress {
        /**
         * Called at most about every 200 ms during a job, and once more at its end. done and total
         * are bytes, and bytesPerSecond is the average since the job started.
         */
        void update(String label, long done, long total, double bytesPerSecond);
    }

    /**
     * Outcome of a job: ok tells whether it succeeded, and message is the text to show, already
     * formatted from a string resource.
     */
    static final class Result {
        final boolean ok;
        final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /** Searched for a pack after the OBB folders: the app's OBB folder under shared storage. */
    static final File HUB_FALLBACK =
            new File(Environment.getExternalStorageDirectory(), "Android/obb/com.briralor.android");
    // A central directory above this size is refused rather than read into memory.
    private static final long MAX_CD = 64L << 20;
    /**
     * ZIP record signatures as read from the little-endian buffers: end of central directory,
     * ZIP64 locator, ZIP64 end record, central directory header and local file header.
     */
    private static final int EOCD = 0x06054b50, Z64_LOCATOR = 0x07064b50, Z64_EOCD = 0x06064b50,
            CENTRAL = 0x02014b50, LOCAL = 0x04034b50;

    private final Context context;
    private final File target;
    private final Progress progress;
    /**
     * Volatile so a cancel() from another thread is seen by the copy and extract loops, which test
     * it once per chunk.
     */
    private volatile boolean cancelled;
    /**
     * started is when the running job began and is the base for the speed; reported is the time of
     * the last progress update and is used for throttling.
     */
    private long started, reported;

    GameImporter(Context context, File target, Progress progress) {
        this.context = context;
        this.target = target;
        this.progress = progress;
    }

    /**
     * Only raises the flag; the job ends at its next check and returns a cancelled result, and
     * files already written are left in place.
     */
    void cancel() {
        cancelled = true;
    }

    // Installed data is the game's Windows executable at the top of the folder.
    static boolean installed(File dir) {
        // A null or unreadable folder gives a null listing and so counts as not installed.
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) return false;
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".exe")) return true;
        }
        return false;
    }

    // Free space of the folder, or of its nearest existing parent; 0 when unknown.
    static long freeBytes(File dir) {
        // Walking up to an existing parent lets the check run before the target folder exists, on
        // the volume it will be made on.
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (d.exists()) return d.getUsableSpace();
        }
        return 0;
    }

    // The first .zip or .obb file in the folders, searched in the order given.
    static File findPack(List<File> dirs) {
        for (File dir : dirs) {
            File[] files = dir != null ? dir.listFiles() : null;
            if (files == null) continue;
            // Sorting by path makes the pick stable instead of depending on the order in which the
            // file system lists entries.
            java.util.Arrays.sort(files);
            for (File f : files) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                if (f.isFile() && (name.endsWith(".zip") || name.endsWith(".obb"))) return f;
            }
        }
        return null;
    }

    private String text(int id, Object... args) {
        return context.getString(id, args);
    }

    private void report(String label, long done, long total, boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Unforced updates less than 200 ms after the last one are dropped; the final update of a
        // job passes force so the end state is always shown.
        if (!force && now - reported < 200) return;
        reported = now;
        // Average speed since the start: for example, 50,000,000 bytes after 10 s gives 5,000,000
        // bytes per second. At 0 s elapsed it reports 0 instead of dividing by zero.
        double seconds = (now - started) / 1000.0;
        progress.update(label, done, total, seconds > 0 ? done / seconds : 0);
    }

    /**
     * Returns null when the job may go on, or a failed Result whose message gets the needed and
     * free space in gigabytes.
     */
    private Result lowSpace(int id, long need) {
        long free = freeBytes(target);
        // An unknown free space (0) is not held against the job.
        if (free <= 0 || free >= need) return null;
        // Dividing by 1e9 turns bytes into decimal gigabytes as doubles, so 3,500,000,000 becomes
        // 3.5.
        return new Result(false, text(id, need / 1e9, free / 1e9));
    }

    // ---- folder import ----

    private static final class Doc {
        /**
         * id is the document id within the tree, path the relative path below target built from
         * display names, and size the byte count the provider reported.
         */
        final String id, path;
        final long size;

        Doc(String id, String path, long size) {
            this.id = id;
            this.path = path;
            this.size = size;
        }
    }

    /**
     * Copies every document below the tree into target and keeps the subfolder structure. The full
     * listing comes first so the total for the space check and for progress is known before any
     * byte is written.
     */
    Result importTree(Uri tree) {
        started = SystemClock.elapsedRealtime();
        ContentResolver resolver = context.getContentResolver();
        List<Doc> docs = new ArrayList<>();
        long total = 0;
        try {
            list(resolver, tree, DocumentsContract.getTreeDocumentId(tree), "", docs);
            // The total comes from the sizes the provider reports, not from the bytes actually
            // read.
            for (Doc d : docs) total += d.size;
            Result low = lowSpace(R.string.imp_low_space, total);
            if (low != null) return low;
            long done = 0;
            // One 256 KB buffer is reused for every file.
            byte[] buf = new byte[256 * 1024];
            for (Doc d : docs) {
                // try-with-resources closes both streams for each file, also on cancel or failure.
                try (InputStream in = resolver.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, d.id))) {
                    try (OutputStream o = create(new File(target, d.path))) {
                        int r;
                        while ((r = in.read(buf)) > 0) {
                            // Cancel is checked after each read, so the job stops within one
                            // buffer of data.
                            if (cancelled) return new Result(false, text(R.string.imp_cancelled));
                            o.write(buf, 0, r);
                            done += r;
                            report(d.path, done, total, false);
                        }
                    }
                }
            }
            // Forced so the last numbers are shown even if the previous update came less than 200
            // ms ago.
            report("", done, total, true);
            // A copy that completed still fails here when the tree held no top-level .exe.
            if (!installed(target)) return new Result(false, text(R.string.imp_missing_files));
            return new Result(true, text(R.string.imp_done, docs.size()));
        } catch (PackException e) {
            return new Result(false, e.getMessage());
        } catch (Exception e) {
            // Other failures, including provider and IO errors, are wrapped in imp_failed;
            // String.valueOf turns a null message into "null".
            return new Result(false, text(R.string.imp_failed, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Depth-first walk: files are added to out in the cursor's order, and each subfolder's files
     * come at that folder's place in the order. prefix holds the relative folder path ending in
     * "/".
     */
    private void list(ContentResolver resolver, Uri tree, String parent, String prefix, List<Doc> out) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        // The cursor columns are read by index in this projection order: 0 id, 1 display name, 2
        // MIME type, 3 size.
        try (Cursor c = resolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE}, null, null)) {
            // A null cursor lists nothing, so the folder counts as empty.
            while (c != null && c.moveToNext()) {
                String path = prefix + c.getString(1);
                // Directories are recognised only by the directory MIME type. Their children get
                // the name plus "/" as prefix, so "data/" leads to "data/maps/".
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    list(resolver, tree, c.getString(0), path + "/", out);
                } else {
                    out.add(new Doc(c.getString(0), path, c.getLong(3)));
                }
            }
        }
    }

    // ---- pack extraction ----

    private static final class Entry {
        /**
         * Values from the central directory: method 0 is stored and 8 is deflated, compressed and
         * size are byte counts, and offset points at the entry's local header.
         */
        String name;
        int method;
        long compressed, size, offset;
    }

    /** Thrown with the message to report when the pack cannot be read. */
    private static final class PackException extends Exception {
        PackException(String message) {
            super(message);
        }
    }

    /**
     * The stream owns the channel and closes it when the job returns. Only opening or closing
     * failures reach this catch, because the inner method turns its own failures into a Result.
     */
    Result extractPack(File pack, Runnable onDone) {
        try (FileInputStream in = new FileInputStream(pack)) {
            return extractPack(in.getChannel(), onDone);
        } catch (IOException e) {
            return new Result(false, text(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Reads the central directory, checks the pack and free space, then extracts the entries in
     * directory order. onDone runs only when every entry came out at its declared size.
     */
    Result extractPack(FileChannel ch, Runnable onDone) {
        started = SystemClock.elapsedRealtime();
        try {
            // Directory entries are dropped here, and every name is checked to stay inside target
            // before anything is written.
            List<Entry> entries = centralDirectory(ch);
            long total = 0;
            boolean exe = false;
            for (Entry e : entries) {
                total += e.size;
                // An .exe counts only at the top of the pack, matching what installed() looks for
                // in target.
                exe |= e.name.indexOf('/') < 0 && e.name.toLowerCase(Locale.ROOT).endsWith(".exe");
            }
            if (!exe) return new Result(false, text(R.string.imp_pack_no_exe));
            Result low = lowSpace(R.string.imp_low_space_extract, total);
            if (low != null) return low;
            // A one-element array so extract() can add its bytes to the running total across
            // entries.
            long[] done = {0};
            int complete = 0;
            for (Entry e : entries) {
                if (cancelled) break;
                // An entry whose written size differs from its declared size is not counted, but
                // it does not stop the job.
                if (extract(ch, e, done, total)) complete++;
            }
            if (cancelled) return new Result(false, text(R.string.imp_extract_cancelled));
            report("", done[0], total, true);
            // For example, 120 entries with 2 short ones give complete = 118 and
            // imp_pack_incomplete with 118 and 120.
            if (complete < entries.size()) {
                return new Result(false, text(R.string.imp_pack_incomplete, complete, entries.size()));
            }
            if (onDone != null) onDone.run();
            return new Result(true, text(R.string.imp_pack_done, complete));
        } catch (PackException e) {
            return new Result(false, e.getMessage());
        } catch (EOFException e) {
            return new Result(false, text(R.string.imp_zip_eof));
        } catch (Exception e) {
            return new Result(false, text(R.string.imp_extract_failed, String.valueOf(e.getMessage())));
        }
    }

    /**
     * Positional reads do not move the channel's position. The loop repeats because one read may
     * fill only part of the buffer, and reaching the end of the file first is an EOFException.
     */
    private static ByteBuffer read(FileChannel ch, long pos, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            if (ch.read(b, pos + b.position()) < 0) throw new EOFException();
        }
        b.flip();
        return b;
    }

    private List<Entry> centralDirectory(FileChannel ch) throws IOException, PackException {
        long size = ch.size();
        if (size < 22) throw new PackException(text(R.string.imp_zip_too_small));
        // The end record is in the last 22 bytes plus at most a 64 KB comment.
        int tail = (int) Math.min(size, 22 + 0xFFFF);
        // For a 1,000-byte file tail is 1,000 and the whole file is read; for a large file only
        // the last 65,557 bytes are read.
        ByteBuffer b = read(ch, size - tail, tail);
        int at = -1;
        // The search runs backwards from the last spot where a full 22-byte record fits, so the
        // signature nearest the end wins.
        for (int i = tail - 22; i >= 0; i--) {
            if (b.getInt(i) == EOCD) {
                at = i;
                break;
            }
        }
        if (at < 0) throw new PackException(text(R.string.imp_zip_no_cd));
        // Absolute file position of the end record, needed to find the ZIP64 locator 20 bytes
        // before it.
        long eocd = size - tail + at;
        // The entry count, directory size and directory offset are unsigned, hence the masks. An
        // all-ones value means the real value is in the ZIP64 end record.
        long count = b.getShort(at + 10) & 0xFFFF;
        long cdSize = b.getInt(at + 12) & 0xFFFFFFFFL;
        long cdOffset = b.getInt(at + 16) & 0xFFFFFFFFL;
        if (count == 0xFFFF || cdSize == 0xFFFFFFFFL || cdOffset == 0xFFFFFFFFL) {
            // ZIP64: the locator just before the end record points at the ZIP64 end record.
            if (eocd < 20) throw new PackException(text(R.string.imp_zip_bad_z64));
            // The locator's 8-byte field at offset 8 is the position of the ZIP64 end record, and
            // that record must lie wholly before the end record.
            ByteBuffer loc = read(ch, eocd - 20, 20);
            long z64 = loc.getLong(8);
            if (loc.getInt(0) != Z64_LOCATOR || z64 < 0 || z64 + 56 > eocd) {
                throw new PackException(text(R.string.imp_zip_bad_z64));
            }
            ByteBuffer rec = read(ch, z64, 56);
            if (rec.getInt(0) != Z64_EOCD) throw new PackException(text(R.string.imp_zip_bad_z64));
            // The 8-byte total entry count, directory size and directory offset of the ZIP64
            // record replace the 16-bit and 32-bit values.
            count = rec.getLong(32);
            cdSize = rec.getLong(40);
            cdOffset = rec.getLong(48);
        }
        // A negative size can only come from a ZIP64 value above Long.MAX_VALUE; the cap also
        // keeps the int cast below within range.
        if (cdSize > MAX_CD || cdSize < 0) throw new PackException(text(R.string.imp_zip_cd_too_large));
        // A directory that runs past the end of the file is reported as imp_zip_eof by
        // extractPack.
        if (cdOffset < 0 || cdOffset + cdSize > size) throw new EOFException();
        ByteBuffer cd = read(ch, cdOffset, (int) cdSize);
        List<Entry> entries = new ArrayList<>();
        // The separator is appended so a sibling folder whose name merely starts with target's
        // name does not pass the prefix test.
        String root = target.getCanonicalPath() + File.separator;
        for (long n = 0; n < count; n++) {
            // 46 bytes is the fixed part of a central header; fewer bytes left means the count
            // overstates the directory.
            if (cd.remaining() < 46) throw new EOFException();
            int p = cd.position();
            if (cd.getInt(p) != CENTRAL) throw new PackException(text(R.string.imp_zip_no_cd));
            Entry e = new Entry();
            e.method = cd.getShort(p + 10) & 0xFFFF;
            e.compressed = cd.getInt(p + 20) & 0xFFFFFFFFL;
            e.size = cd.getInt(p + 24) & 0xFFFFFFFFL;
            int nameLen = cd.getShort(p + 28) & 0xFFFF, extraLen = cd.getShort(p + 30) & 0xFFFF;
            int commentLen = cd.getShort(p + 32) & 0xFFFF;
            e.offset = cd.getInt(p + 42) & 0xFFFFFFFFL;
            // The variable-length name, extra field and comment must also fit before they are
            // read.
            if (cd.remaining() < 46 + nameLen + extraLen + commentLen) throw new EOFException();
            byte[] name = new byte[nameLen];
            cd.position(p + 46);
            cd.get(name);
            e.name = new String(name, java.nio.charset.StandardCharsets.UTF_8);
            // Runs before the size and offset are used, replacing any 0xFFFFFFFF field with its
            // 64-bit value.
            zip64Extra(cd, p + 46 + nameLen, extraLen, e);
            // Moves to the next header explicitly, because reading the name left the position
            // inside this one.
            cd.position(p + 46 + nameLen + extraLen + commentLen);
            // Names ending in "/" are folders; create() makes parent folders as files are written.
            if (e.name.endsWith("/")) continue;
            // Canonical paths resolve ".." and links, so an entry such as "../x" is refused with
            // imp_zip_bad_entry before any file is written.
            if (!new File(target, e.name).getCanonicalPath().startsWith(root)) {
                throw new PackException(text(R.string.imp_zip_bad_entry, e.name));
            }
            // Only stored (0) and deflated (8) are handled; any other method fails the whole pack
            // before extraction starts.
            if (e.method != 0 && e.method != 8) {
                throw new PackException(text(R.string.imp_zip_bad_method, e.name));
            }
            entries.add(e);
        }
        return entries;
    }

    // Sizes and offset marked 0xFFFFFFFF are in the ZIP64 extra field, in this order.
    private void zip64Extra(ByteBuffer cd, int at, int len, Entry e) throws PackException {
        // Only fields whose 32-bit value is all ones appear in the ZIP64 block, so a field is
        // needed only when it is marked that way.
        boolean needSize = e.size == 0xFFFFFFFFL, needCompressed = e.compressed == 0xFFFFFFFFL,
                needOffset = e.offset == 0xFFFFFFFFL;
        if (!needSize && !needCompressed && !needOffset) return;
        // Walks the extra blocks, each with a 2-byte id and a 2-byte length; block id 1 is the
        // ZIP64 block.
        for (int i = at; i + 4 <= at + len; ) {
            int id = cd.getShort(i) & 0xFFFF, size = cd.getShort(i + 2) & 0xFFFF;
            if (id == 1) {
                int v = i + 4, end = v + size;
                // Values are taken in the order size, compressed, offset, each only if marked.
                // With only the offset marked, the first 8 bytes are the offset.
                if (needSize && v + 8 <= end) { e.size = cd.getLong(v); v += 8; needSize = false; }
                if (needCompressed && v + 8 <= end) { e.compressed = cd.getLong(v); v += 8; needCompressed = false; }
                if (needOffset && v + 8 <= end) { e.offset = cd.getLong(v); needOffset = false; }
                break;
            }
            // Skips a non-ZIP64 block: its 4-byte header plus its data.
            i += 4 + size;
        }
        // A marked field left unfilled, by a missing or short block, fails the pack as a bad ZIP64
        // record.
        if (needSize || needCompressed || needOffset) throw new PackException(text(R.string.imp_zip_bad_z64));
    }

    // Opens a file of the job for writing, with its folders; imp_write_failed when it cannot.
    private OutputStream create(File out) throws PackException {
        // Creates missing parent folders first; if that fails, the open below fails too.
        out.getParentFile().mkdirs();
        try {
            return new FileOutputStream(out);
        } catch (IOException e) {
            throw new PackException(text(R.string.imp_write_failed, out.getPath()));
        }
    }

    // Writes one entry; false when its data does not come to the size the directory gives.
    private boolean extract(FileChannel ch, Entry e, long[] done, long total)
            throws IOException, PackException, DataFormatException {
        // The local header's name and extra lengths can differ from the central directory's, so
        // the data start is taken from the local header.
        ByteBuffer local = read(ch, e.offset, 30);
        if (local.getInt(0) != LOCAL) throw new PackException(text(R.string.imp_zip_bad_local, e.name));
        // Data starts after the 30 fixed bytes, the name (length at offset 26) and the extra field
        // (length at offset 28).
        long pos = e.offset + 30 + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
        if (pos + e.compressed > ch.size()) throw new EOFException();
        long written = 0;
        // Deflated ZIP data has no zlib header, so the inflater runs in raw (nowrap) mode; stored
        // entries use none.
        Inflater inflater = e.method == 8 ? new Inflater(true) : null;
        byte[] outBuf = new byte[256 * 1024];
        try (OutputStream o = create(new File(target, e.name))) {
            long left = e.compressed;
            // Stored data loops until all compressed bytes are read. Deflated data also keeps
            // going after the input is used up, while the inflater still has output and needs no
            // input.
            while (left > 0 || inflater != null && !inflater.finished() && !inflater.needsInput()) {
                if (cancelled) return false;
                // New input is read only after the inflater has consumed the last chunk, at most
                // 256 KB at a time.
                if (inflater == null || inflater.needsInput()) {
                    ByteBuffer chunk = read(ch, pos, (int) Math.min(left, outBuf.length));
                    pos += chunk.limit();
                    left -= chunk.limit();
                    if (inflater == null) {
                        o.write(chunk.array(), 0, chunk.limit());
                        written += chunk.limit();
                        done[0] += chunk.limit();
                        report(e.name, done[0], total, false);
                        // Stored data is copied as is and skips the inflate step.
                        continue;
                    }
                    inflater.setInput(chunk.array(), 0, chunk.limit());
                }
                int r;
                // Drains all the output this input can give before more is read.
                while ((r = inflater.inflate(outBuf)) > 0) {
                    o.write(outBuf, 0, r);
                    written += r;
                    done[0] += r;
                }
                report(e.name, done[0], total, false);
                // A finished stream ends the entry. Needing a preset dictionary also stops it, and
                // the size check then marks it incomplete.
                if (inflater.finished() || inflater.needsDictionary()) break;
            }
        } finally {
            // Releases the inflater's native memory on every exit, including cancel and
            // exceptions.
            if (inflater != null) inflater.end();
        }
        // Both the stored copy and the inflated output must match the declared uncompressed size.
        return written == e.size;
    }
}
