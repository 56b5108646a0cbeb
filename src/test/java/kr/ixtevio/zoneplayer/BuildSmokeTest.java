package kr.ixtevio.zoneplayer;

import static org.junit.Assert.assertEquals;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void applicationAndResourcesLoad() {
        assertEquals("download-play", IMGApplication.context.getString(R.string.host_download_play));
    }
}
