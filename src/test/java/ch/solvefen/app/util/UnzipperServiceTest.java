/*
 * Robolectric test of UnzipperService on archives written into the app's files folder. A good
 * archive must extract its entries while skipping one whose name climbs out with ../. A truncated
 * archive must end in the toast unzip not possible. With a separate output folder, entries,
 * including a folder entry, must land under that folder and not the input folder. Each execute is
 * followed by settle() before its results are checked.
 */
package ch.solvefen.app.util;

import static ch.solvefen.app.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.solvefen.app.Host;
import ch.solvefen.app.activity.CheminfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UnzipperServiceTest {

    @Test
    public void entriesGoUnderTheOutputFolderOrAreSkippedAndBrokenArchivesFail() throws Exception {
        CheminfoActivity activity = Host.launch().get();
        File folder = new File(activity.getFilesDir(), "unzip/in");
        folder.mkdirs();
        // The seeded random bytes are the same each run and deflate poorly. Cutting the archive to
        // its first 2,000 bytes later drops most of this entry and the archive's closing
        // directory.
        byte[] noise = new byte[20_000];
        new Random(1).nextBytes(noise);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // This entry would resolve to the parent of the output folder. The test expects no
            // outside.txt there, while inside.bin is extracted.
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("x".getBytes());
            zip.putNextEntry(new ZipEntry("inside.bin"));
            zip.write(noise);
        }
        Files.write(new File(folder, "good.zip").toPath(), bytes.toByteArray());
        new UnzipperService(activity, activity, folder.getPath(), folder.getPath()).execute("good.zip");
        settle();
        assertTrue(new File(folder, "inside.bin").exists());
        assertFalse(new File(folder.getParentFile(), "outside.txt").exists());

        Files.write(new File(folder, "broken.zip").toPath(), Arrays.copyOf(bytes.toByteArray(), 2_000));
        // init() on this never-created activity would throw, so the test also fails if it runs
        CheminfoActivity uncreated = Robolectric.buildActivity(CheminfoActivity.class).get();
        new UnzipperService(RuntimeEnvironment.getApplication(), uncreated, folder.getPath(), folder.getPath()).execute("broken.zip");
        settle();
        // Only the toast is checked; no extracted file is expected from the broken archive.
        assertEquals("unzip not possible", ShadowToast.getTextOfLatestToast());

        File out = new File(activity.getFilesDir(), "unzip/out");
        bytes.reset();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A folder entry de/ comes before its file. The file must appear at out/de/page.html,
            // and no de folder may appear in the input folder.
            zip.putNextEntry(new ZipEntry("de/"));
            zip.putNextEntry(new ZipEntry("de/page.html"));
            zip.write("x".getBytes());
        }
        Files.write(new File(folder, "site.zip").toPath(), bytes.toByteArray());
        new UnzipperService(activity, activity, folder.getPath(), out.getPath()).execute("site.zip");
        settle();
        assertTrue(new File(out, "de/page.html").exists());
        assertFalse(new File(folder, "de").exists());
    }
}
