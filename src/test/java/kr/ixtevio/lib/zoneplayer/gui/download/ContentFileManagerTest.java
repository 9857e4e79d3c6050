package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentFileManagerTest {

    @Test
    public void certifiedDownloadWritesThePathSavedForIt() {
        ContentFileManager files = ContentFileManager.getInstance(RuntimeEnvironment.getApplication());

        // downloadCertificate saves this path; getDRMContentDataRandomAccessFile writes the file
        String saved = files.parseCertificateFileName("s", "u", "c", "L2", "dir/lec 2.mp4", "480", true);
        // The path the certificate is saved under and the path the file is written to must match
        // exactly. The name, quality "480" and directory must map the same way on both sides.
        File written = files.makeFile(files.makeSubDirectory("s", "u", "c"), "L2",
                files.parseFileName("dir/lec 2.mp4", true), "480", false);

        assertEquals(saved, written.getPath());
        assertTrue(written.exists());
        // Without an external card, files go under internal storage.
        assertTrue(saved.startsWith(files.mIntSDCardPath));
    }

    @Test
    public void externalCardRefusedWithoutCard() {
        ContentFileManager files = ContentFileManager.getInstance(RuntimeEnvironment.getApplication());

        // The test host has no external card, so turning it on is refused and paths stay internal.
        assertFalse(files.availExtSDCard());
        assertFalse(files.setUseExtSDCard(true));
        assertTrue(files.getFullDirString("s", "u", "c").startsWith(files.mIntSDCardPath));
    }
}
