/*
 * Imports user-picked Vulkan driver files into per-driver folders under the app's files directory,
 * lists them back, resolves the one chosen in preferences and deletes them. importUri copies a
 * single .so or the .so entries of a ZIP, checks that the chosen library is an AArch64 ELF, and
 * only then writes driver_info.json. list accepts only folders whose metadata names an existing
 * library file, so a folder without that file is skipped. findSelected reads the "vk_driver"
 * preference, which holds "custom:" plus a folder id when a custom driver is chosen, and looks
 * that id up through list.
 */
package com.briralor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Custom Vulkan drivers imported as ZIP or .so.
 *
 * Layout under files/drivers/:
 *   &lt;id&gt;/
 *     driver_info.json   { "name", "libraryName" }
 *     *.so               driver libraries
 */
final class VulkanDriverManager {
    static final String PREF_DRIVER_MODE = "vk_driver";

    private static final String META_FILE = "driver_info.json";

    static final class CustomDriver {
        final String id;
        final String name;
        final String dirPath;
        final String libName;

        CustomDriver(String id, String name, String dirPath, String libName) {
            this.id = id;
            this.name = name;
            this.dirPath = dirPath;
            this.libName = libName;
        }
    }

    static File driversRoot(Context ctx) {
        // The folder is created on each call when absent; the result of mkdirs is ignored.
        File root = new File(ctx.getFilesDir(), "drivers");
        root.mkdirs();
        return root;
    }

    static List<CustomDriver> list(Context ctx) {
        List<CustomDriver> out = new ArrayList<>();
        File root = driversRoot(ctx);
        File[] dirs = root.listFiles();
        if (dirs == null) return out;
        for (File dir : dirs) {
            if (!dir.isDirectory()) continue;
            File meta = new File(dir, META_FILE);
            if (!meta.isFile()) continue;
            try (InputStream fis = new FileInputStream(meta)) {
                // Reads at most 64 KiB with one read call, which may return fewer bytes than the
                // file holds; an empty read skips the folder.
                byte[] buf = new byte[(int) Math.min(meta.length(), 65536)];
                int n = fis.read(buf);
                if (n <= 0) continue;
                JSONObject json = new JSONObject(new String(buf, 0, n, StandardCharsets.UTF_8));
                // A missing name falls back to the folder id. A missing library entry or file
                // drops the folder, and any read or JSON error is swallowed so one bad folder does
                // not hide the others.
                String name = json.optString("name", dir.getName());
                String lib = json.optString("libraryName", "");
                if (lib.isEmpty() || !new File(dir, lib).isFile()) continue;
                out.add(new CustomDriver(dir.getName(), name, dir.getAbsolutePath(), lib));
            } catch (Exception ignored) {
            }
        }
        // Sorted by display name ignoring case, not by folder id or import time.
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /** Selected custom driver or null when using system/default. */
    static CustomDriver findSelected(Context ctx, SharedPreferences prefs) {
        // Returns null for "auto", any other non-custom value, and a custom id whose folder no
        // longer passes the checks in list.
        String sel = prefs.getString(PREF_DRIVER_MODE, "auto");
        if (!sel.startsWith("custom:")) return null;
        String id = sel.substring("custom:".length());
        for (CustomDriver d : list(ctx)) {
            if (d.id.equals(id)) return d;
        }
        return null;
    }

    static boolean remove(Context ctx, String id) {
        File dir = new File(driversRoot(ctx), id);
        // Returns false only when nothing exists under the id; failures during deletion are not
        // reported.
        if (!dir.exists()) return false;
        deleteRec(dir);
        return true;
    }

    private static void deleteRec(File f) {
        File[] kids = f.listFiles();
        // Children go first because File.delete does not remove a non-empty directory.
        if (kids != null) for (File k : kids) deleteRec(k);
        f.delete();
    }

    private static String displayName(Context ctx, Uri uri) {
        try {
            // Asks the content provider for the display-name column; provider errors or an empty
            // result fall back to the last URI path segment, then to a fixed name.
            try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "custom_driver.zip";
    }

    /** Import a user picked ZIP or .so. Throws on failure. Returns new driver. */
    static CustomDriver importUri(Context ctx, Uri uri) throws Exception {
        String entryName = displayName(ctx, uri);
        String lower = entryName.toLowerCase(Locale.ROOT);
        // The id is the current time in milliseconds, and it is the part stored after "custom:" in
        // the preference.
        String id = "drv_" + System.currentTimeMillis();
        File dir = new File(driversRoot(ctx), id);
        dir.mkdirs();

        String libraryName = null;
        // For example "turnip.zip" is shown as "turnip" unless meta.json supplies a name.
        String displayed = entryName.replaceFirst("\\.(zip|so)$", "");
        String metaJson = null;

        try {
            if (lower.endsWith(".so")) {
                // Keeping only the last path component, with a fixed fallback for empty or ".."
                // names, keeps the copy directly inside the new folder.
                String soName = new File(entryName).getName();
                if (soName.isEmpty() || soName.contains("..")) {
                    soName = "libvulkan_custom.so";
                }
                File out = new File(dir, soName);
                try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(out)) {
                    if (in == null) throw new Exception("cannot open stream");
                    byte[] buf = new byte[65536];
                    int r;
                    while ((r = in.read(buf)) > 0) fos.write(buf, 0, r);
                }
                libraryName = soName;
            } else {
                // Any name that does not end in .so is read as a ZIP archive.
                try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                     ZipInputStream zis = new ZipInputStream(in)) {
                    if (in == null) throw new Exception("cannot open stream");
                    ZipEntry ze;
                    byte[] buf = new byte[65536];
                    while ((ze = zis.getNextEntry()) != null) {
                        if (ze.isDirectory()) continue;
                        // Backslashes become slashes before the base name is taken, so every entry
                        // is flattened into the driver folder; entries with the same base name
                        // overwrite each other, and the first .so found becomes the default
                        // library.
                        String base = new File(ze.getName().replace('\\', '/')).getName();
                        if (base.isEmpty() || base.contains("..")) continue;
                        // A meta.json anywhere in the archive, matched ignoring case, is buffered
                        // as text and applied after extraction.
                        if ("meta.json".equalsIgnoreCase(base)) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            int r;
                            while ((r = zis.read(buf)) > 0) bos.write(buf, 0, r);
                            metaJson = bos.toString(StandardCharsets.UTF_8.name());
                            continue;
                        }
                        if (base.toLowerCase(Locale.ROOT).endsWith(".so")) {
                            File out = new File(dir, base);
                            try (FileOutputStream fos = new FileOutputStream(out)) {
                                int r;
                                while ((r = zis.read(buf)) > 0) fos.write(buf, 0, r);
                            }
                            if (libraryName == null) libraryName = base;
                        }
                    }
                }
                if (metaJson != null) {
                    JSONObject meta = new JSONObject(metaJson);
                    String n = meta.optString("name", "");
                    String lib = new File(meta.optString("libraryName", "").replace('\\', '/')).getName();
                    if (!n.isEmpty()) displayed = n;
                    // The metadata name replaces the displayed name, but its libraryName wins only
                    // if that file was actually extracted.
                    if (!lib.isEmpty() && new File(dir, lib).isFile()) libraryName = lib;
                }
            }
            // Only the chosen library is checked; if it is missing or not AArch64, the import
            // fails with the drv_import_no_so message.
            if (libraryName == null || !isArm64Elf(new File(dir, libraryName))) {
                throw new Exception(ctx.getString(R.string.drv_import_no_so));
            }

            JSONObject save = new JSONObject();
            save.put("name", displayed);
            save.put("libraryName", libraryName);
            // The metadata is written last, after validation, because list treats its presence as
            // the sign of a complete driver.
            try (FileOutputStream fos = new FileOutputStream(new File(dir, META_FILE))) {
                fos.write(save.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new CustomDriver(id, displayed, dir.getAbsolutePath(), libraryName);
        } catch (Exception e) {
            // Any failure removes the whole new folder, including partly written files, before the
            // exception reaches the caller.
            deleteRec(dir);
            throw e;
        }
    }

    /** True if the file is a little-endian 64-bit ELF built for AArch64. */
    private static boolean isArm64Elf(File file) {
        // Fewer than 20 bytes cannot hold the ELF fields checked below; a short read or IO error
        // also counts as no match.
        if (!file.isFile() || file.length() < 20) return false;
        try (InputStream in = new FileInputStream(file)) {
            byte[] h = new byte[20];
            if (in.read(h) < h.length) return false;
            // Bytes 18 and 19 hold the little-endian e_machine field, where 183 is AArch64; bytes
            // 4 and 5 must mark a 64-bit little-endian file.
            int machine = (h[18] & 0xff) | ((h[19] & 0xff) << 8);
            return h[0] == 0x7f && h[1] == 'E' && h[2] == 'L' && h[3] == 'F' &&
                    h[4] == 2 && h[5] == 1 && machine == 183;
        } catch (Exception e) {
            return false;
        }
    }
}
