/*
 * Tests the ways game data and drivers are brought in. The first group goes through the UI: a
 * folder or pack imported through the Options picker, a pack left in the hub fallback folder, a
 * Vulkan driver imported and then removed, and the log exported to downloads. The second group
 * calls GameImporter.extractPack directly on hand-built archives and checks each refusal message,
 * ZIP64 reading, the low-space stop and cancelling. Packs come from ZipOutputStream with a stored
 * game.exe and a deflated data file, while ZIP64 archives are assembled field by field in a
 * ByteBuffer. Messages are compared with the app's formatted strings.
 */
package com.briralor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import host.LocalDownloadsProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // A pack with a stored game.exe and a deflated data file.
    private File pack(File file, String exeName) throws Exception {
        // 100,000 zero bytes deflate to a small entry, so extraction has to inflate the entry back
        // to its full length.
        return pack(file, exeName, new byte[100_000]);
    }

    private File pack(File file, String exeName, byte[] data) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // "MZ game" is 7 bytes long, the length packImportExtractsAndDeletesThePickedPack
            // checks for.
            byte[] exe = "MZ game".getBytes();
            ZipEntry stored = new ZipEntry(exeName);
            // ZipOutputStream requires a STORED entry's size and CRC before putNextEntry and
            // throws a ZipException without them.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(exe.length);
            CRC32 crc = new CRC32();
            crc.update(exe);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(exe);
            // No method is set, so this entry uses the default DEFLATED.
            zip.putNextEntry(new ZipEntry("data/level.bin"));
            zip.write(data);
        }
        return file;
    }

    // Starts the launcher, picks the Options row and answers its picker with the file or folder.
    private static Launcher importThroughPicker(int row, File answer) {
        Launcher launcher = Host.launch();
        // Opens Options, taps the row with the string row, answers its picker and waits a second
        // for the import.
        Host.tap(launcher, "Options");
        Host.tap(launcher, launcher.getString(row));
        Host.answer(launcher, answer);
        Host.idle(1000);
        return launcher;
    }

    @Test
    public void folderImportCopiesEveryFileAndStartFindsData() throws Exception {
        File folder = tmp.newFolder("game");
        // A two-byte game.exe is enough for installed to report the data as present.
        Files.write(new File(folder, "game.exe").toPath(), new byte[]{1, 2});
        new File(folder, "data").mkdirs();
        Files.write(new File(folder, "data/level.bin").toPath(), new byte[5000]);
        Launcher launcher = importThroughPicker(R.string.btn_import_folder, folder);
        File game = Launcher.gameDir(launcher);
        assertTrue(GameImporter.installed(game));
        assertEquals(5000, new File(game, "data/level.bin").length());
    }

    @Test
    public void packImportExtractsAndDeletesThePickedPack() throws Exception {
        File zip = pack(tmp.newFile("pack.zip"), "game.exe");
        Launcher launcher = importThroughPicker(R.string.btn_import_pack, zip);
        File game = Launcher.gameDir(launcher);
        // 7 and 100,000 match the stored and deflated entries written by pack.
        assertEquals(7, new File(game, "game.exe").length());
        assertEquals(100_000, new File(game, "data/level.bin").length());
        assertFalse(zip.exists());
    }

    @Test
    public void packInThePackFolderIsExtractedByRefresh() throws Exception {
        // This host mounts no OBB folder, so the pack lies in the fallback location.
        GameImporter.HUB_FALLBACK.mkdirs();
        // A pack that fails is tried once and left, not extracted again by the refresh after it.
        File zip = pack(new File(GameImporter.HUB_FALLBACK, "main.zip"), "readme.txt");
        // The first launch tries the readme-only pack: after a second no Cancel button is shown
        // and the pack is still there.
        Launcher launcher = Host.launch();
        Host.idle(1000);
        assertNull(Host.find(launcher.getWindow().getDecorView(), launcher.getString(R.string.btn_cancel)));
        assertTrue(zip.exists());
        // The same path is rewritten as a valid pack, and the second launch installs it and
        // deletes it.
        pack(zip, "game.exe");
        launcher = Host.launch();
        Host.idle(1000);
        assertTrue(GameImporter.installed(Launcher.gameDir(launcher)));
        assertFalse(zip.exists());
    }

    @Test
    public void vulkanDriverIsImportedAndRemoved() throws Exception {
        File zip = tmp.newFile("turnip.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lib/libvulkan_test.so"));
            byte[] elf = new byte[64];
            // A 64-byte file whose leading bytes form an ELF header, with every other byte zero,
            // placed under lib/ in the zip.
            elf[0] = 0x7f; elf[1] = 'E'; elf[2] = 'L'; elf[3] = 'F'; elf[4] = 2; elf[5] = 1; elf[18] = (byte) 183;
            out.write(elf);
        }
        Launcher launcher = importThroughPicker(R.string.btn_import_driver, zip);
        // Exactly one driver is listed after import, and tapping the remove row leaves the list
        // empty.
        assertEquals(1, VulkanDriverManager.list(launcher).size());
        Host.tap(launcher, launcher.getString(R.string.btn_remove_driver));
        Host.idle(500);
        assertTrue(VulkanDriverManager.list(launcher).isEmpty());
    }

    @Test
    public void exportingTheLogWritesAFile() throws Exception {
        // The static folder is set before launch, so the export writes its file there.
        LocalDownloadsProvider.folder = tmp.newFolder("downloads");
        Launcher launcher = Host.launch();
        Host.tap(launcher, "Options");
        Host.tap(launcher, launcher.getString(R.string.btn_export_log));
        Host.idle(3000);
        File[] files = LocalDownloadsProvider.folder.listFiles();
        // Exactly one file must appear, and it must contain the "TouchEditor:" header.
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("TouchEditor:"));
    }

    // ---- the pack reader's error paths ----

    private GameImporter.Result extract(GameImporter importer, byte[] bytes) throws Exception {
        File f = tmp.newFile();
        // Writes the bytes to a new temp file and passes null as extractPack's second argument.
        Files.write(f.toPath(), bytes);
        return importer.extractPack(f, null);
    }

    private GameImporter importer(File target) {
        // A callback that ignores all four of its arguments; the cancel test shows that the first
        // one is the entry name.
        return new GameImporter(RuntimeEnvironment.getApplication(), target, (l, d, t, b) -> { });
    }

    private static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void damagedPacksAreRefused() throws Exception {
        GameImporter importer = importer(tmp.newFolder());
        byte[] good = Files.readAllBytes(pack(tmp.newFile("good.zip"), "game.exe").toPath());
        // A 10-byte file is too small; 4096 zero bytes contain no central directory; cutting 30
        // bytes from a good pack removes its 22-byte end record, so no directory is found.
        assertEquals(text(R.string.imp_zip_too_small), extract(importer, new byte[10]).message);
        assertEquals(text(R.string.imp_zip_no_cd), extract(importer, new byte[4096]).message);
        assertEquals(text(R.string.imp_zip_no_cd), extract(importer, Arrays.copyOf(good, good.length - 30)).message);
        // The entry name "../game.exe" points outside the target and is refused by name.
        byte[] outside = Files.readAllBytes(pack(tmp.newFile("evil.zip"), "../game.exe").toPath());
        assertEquals(text(R.string.imp_zip_bad_entry, "../game.exe"), extract(importer, outside).message);
        // Method 12 (bzip2) in the central directory entry of game.exe.
        byte[] method = good.clone();
        // With no zip comment, the end record fills the last 22 bytes, and its central directory
        // offset sits 6 bytes before the end; offset 10 of that first directory entry, game.exe,
        // is the low byte of its method.
        int cd = ByteBuffer.wrap(good).order(ByteOrder.LITTLE_ENDIAN).getInt(good.length - 6);
        method[cd + 10] = 12;
        assertEquals(text(R.string.imp_zip_bad_method, "game.exe"), extract(importer, method).message);
        byte[] noExe = Files.readAllBytes(pack(tmp.newFile("noexe.zip"), "readme.txt").toPath());
        // The only stored entry is readme.txt, so the pack has no exe.
        assertEquals(text(R.string.imp_pack_no_exe), extract(importer, noExe).message);
    }

    // A stored one-entry pack whose sizes and offset live in ZIP64 records.
    private static byte[] zip64(String name, byte[] data, long declaredSize) {
        // 512 bytes of room for the headers plus the data; the local header holds the real sizes,
        // since only the central records use ZIP64.
        ByteBuffer b = ByteBuffer.allocate(512 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        crc.update(data);
        byte[] n = name.getBytes();
        b.putInt(0x04034b50).putShort((short) 45).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt((int) crc.getValue()).putInt(data.length).putInt(data.length)
                .putShort((short) n.length).putShort((short) 0).put(n).put(data);
        int cd = b.position();
        // Sizes and offset are set to 0xFFFFFFFF, and the 28-byte extra field (tag 1, length 24)
        // gives declaredSize as uncompressed, the real length as compressed, and offset 0.
        b.putInt(0x02014b50).putShort((short) 45).putShort((short) 45).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt((int) crc.getValue()).putInt(-1).putInt(-1)
                .putShort((short) n.length).putShort((short) 28).putShort((short) 0).putShort((short) 0)
                .putShort((short) 0).putInt(0).putInt(-1).put(n)
                .putShort((short) 1).putShort((short) 24).putLong(declaredSize).putLong(data.length).putLong(0);
        int cdEnd = b.position();
        // The ZIP64 end record, which starts at cdEnd; 44 is its size without the leading 12
        // bytes, followed by one entry on each count and the directory's size and offset.
        b.putInt(0x06064b50).putLong(44).putShort((short) 45).putShort((short) 45).putInt(0).putInt(0)
                .putLong(1).putLong(1).putLong(cdEnd - cd).putLong(cd);
        // The locator points to the ZIP64 end record at cdEnd.
        b.putInt(0x07064b50).putInt(0).putLong(cdEnd).putInt(1);
        // The classic end record's counts of 0xFFFF and its size and offset of 0xFFFFFFFF send the
        // reader to the ZIP64 records.
        b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) -1).putShort((short) -1)
                .putInt(-1).putInt(-1).putShort((short) 0);
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    public void zip64PacksAreReadAndTheirRecordsChecked() throws Exception {
        File target = tmp.newFolder();
        byte[] exe = "MZ 64".getBytes();
        GameImporter.Result ok = extract(importer(target), zip64("game.exe", exe, exe.length));
        assertTrue(ok.message, ok.ok);
        assertEquals(exe.length, new File(target, "game.exe").length());
        byte[] broken = zip64("game.exe", exe, exe.length);
        // The locator's 20 bytes sit just before the 22-byte end record, so this zeroes the first
        // byte of its signature and the locator can no longer be found.
        broken[broken.length - 22 - 20] = 0;
        assertEquals(text(R.string.imp_zip_bad_z64), extract(importer(target), broken).message);
    }

    @Test
    public void lowSpaceAndCancelStopTheJob() throws Exception {
        File target = tmp.newFolder();
        // The declared uncompressed size of 2^60 bytes exceeds any free space, so the job stops
        // before extracting anything.
        GameImporter.Result low = extract(importer(target), zip64("game.exe", new byte[4], 1L << 60));
        assertFalse(low.ok);
        // Only the first 20 characters of the formatted template are compared, so the numbers in
        // the real message can differ.
        assertTrue(low.message.startsWith(text(R.string.imp_low_space_extract, 1e9, 1.0).substring(0, 20)));
        GameImporter cancelled = importer(target);
        // Cancelled before the call: the cancelled message comes back and nothing is written to
        // target.
        cancelled.cancel();
        byte[] good = Files.readAllBytes(pack(tmp.newFile("good.zip"), "game.exe").toPath());
        assertEquals(text(R.string.imp_extract_cancelled), extract(cancelled, good).message);
        assertEquals(0, target.listFiles().length);
        // Cancelled while the last entry, larger than one 256 KB chunk, is written.
        byte[] noise = new byte[600_000];
        // Seed 1 gives the same noise on every run, and random bytes barely compress, so the
        // deflated entry stays above one chunk.
        new Random(1).nextBytes(noise);
        File big = pack(tmp.newFile("big.zip"), "game.exe", noise);
        // A one-element array lets the callback reach the importer it belongs to.
        GameImporter[] last = new GameImporter[1];
        last[0] = new GameImporter(RuntimeEnvironment.getApplication(), tmp.newFolder(), (l, d, t, b) -> {
            // Each callback and the call before extractPack move the shadow clock on by a second,
            // so the importer sees time pass between calls.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // Cancels once the last entry, data/level.bin, reports progress, so the job has to
            // stop part-way through that entry.
            if (l.equals("data/level.bin")) last[0].cancel();
        });
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(text(R.string.imp_extract_cancelled), last[0].extractPack(big, null).message);
    }
}
