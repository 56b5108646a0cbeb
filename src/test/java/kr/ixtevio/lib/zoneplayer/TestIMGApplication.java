package kr.ixtevio.lib.zoneplayer;

import java.lang.reflect.Field;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;

/** Robolectric's application for every test (found by its name): each test's app starts without the last one's singletons. */
public class TestIMGApplication extends IMGApplication {
    @Override
    public void onCreate() {
        try {
            for (Class<?> type : new Class<?>[]{ContentsDatabase2.class, ContentFileManager.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }
}
