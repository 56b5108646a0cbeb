package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentFileManagerTest {

    /** As SettingsFragment's storage switch: with no SD card the external storage is refused. */
    @Test
    public void externalCardRefusedWithoutCardAndInternalStorageUsed() throws Exception {
        ConfigurationManager.setUseExtSDCard(IMGApplication.context, true);
        ContentFileManager manager = ContentFileManager.getInstance(IMGApplication.context);

        assertNull(manager.mExtSDCardPath);
        assertFalse(manager.availExtSDCard());
        assertFalse(manager.setUseExtSDCard(true));
        assertEquals(manager.mIntSDCardPath, manager.getCurrentPath());
        assertTrue(manager.isAvailSpace(manager.mIntSDCardPath));
        assertFalse(manager.isAvailSpace(manager.mIntSDCardPath + "/no-card"));
        assertTrue(manager.getCurrentUsableSpace() > 0);
        assertTrue(manager.getCurrentUsableSpace() <= manager.getCurrentTotalSpace());

        File file = new File(manager.mIntSDCardPath, "a.mp4");
        assertTrue(file.createNewFile());
        manager.deleteFile(file.getPath());
        assertFalse(file.exists());
    }
}
