/*
 * Checks GraphStore.unzip on zips built in a temporary folder. It returns the graph name taken
 * from the folder that holds the entries and writes nothing outside the target. It returns an
 * empty string when the zip has no file entry.
 */
package com.miraria.trackcargps.service.tracking;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GraphStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File zip(String... entries) throws Exception {
        File zip = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // One byte per entry gives every file entry content to extract.
                out.write(1);
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void unzipNamesTheGraphAfterItsFolderAndKeepsEntriesInside() throws Exception {
        File target = new File(folder.getRoot(), "GraphDir");
        // The result shows the name comes from the seoul-gh folder with its -gh ending removed.
        assertEquals("seoul", GraphStore.unzip(zip("../outside", "seoul-gh/", "seoul-gh/nodes"), target));

        assertTrue(new File(target, "seoul-gh/nodes").isFile());
        // The ../outside entry would have landed next to the target folder, so it must not exist.
        assertFalse(new File(folder.getRoot(), "outside").exists());
        // A zip with only a directory entry and an empty file that is no zip both yield an empty
        // name.
        assertEquals("", GraphStore.unzip(zip("only-dirs/"), target));
        assertEquals("", GraphStore.unzip(folder.newFile(), target));
    }
}
