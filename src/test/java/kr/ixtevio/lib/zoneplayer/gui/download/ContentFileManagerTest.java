/*
 * Turns on the external-card setting and checks that ContentFileManager, with no card present,
 * keeps mExtSDCardPath null, refuses setUseExtSDCard(true), and keeps the internal path as
 * current.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentFileManagerTest {

    /** As SettingsFragment's storage switch: with no SD card the external storage is refused. */
    @Test
    public void externalCardRefusedWithoutCardAndInternalStorageUsed() {
        ConfigurationManager.setUseExtSDCard(IMGApplication.context, true);
        // TestIMGApplication clears the singleton before each test, so this instance is created
        // after the setting above has been stored.
        ContentFileManager manager = ContentFileManager.getInstance(IMGApplication.context);

        assertNull(manager.mExtSDCardPath);
        assertFalse(manager.availExtSDCard());
        assertFalse(manager.setUseExtSDCard(true));
        assertEquals(manager.mIntSDCardPath, manager.getCurrentPath());
        assertTrue(manager.isAvailSpace(manager.mIntSDCardPath));
        // A path under the internal one that does not exist is expected to count as having no
        // space.
        assertFalse(manager.isAvailSpace(manager.mIntSDCardPath + "/no-card"));
    }
}
