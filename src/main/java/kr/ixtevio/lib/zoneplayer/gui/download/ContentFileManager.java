package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Where downloaded lectures are kept: the app's folder on the internal storage or on an external
 * SD card, which of the two is in use, their space, and file deletion.
 */
public class ContentFileManager {

    private static ContentFileManager instance;

    private final Context mContext;

    /** The app's folder on the internal storage. */
    public String mIntSDCardPath;
    /** The app's folder on the external SD card, or null when no card is present. */
    public String mExtSDCardPath;

    private boolean mUseExtSDCard;

    private ContentFileManager(Context context) {
        mContext = context;
        initialize();
    }

    /** The one manager, made on the first call. */
    public static synchronized ContentFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContentFileManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads both storage folders again and takes the external card only when the setting asks
     * for it and a card is mounted.
     */
    public void initialize() {
        File[] dirs = mContext.getExternalFilesDirs(null);
        File internal = dirs.length > 0 && dirs[0] != null ? dirs[0] : mContext.getFilesDir();
        mIntSDCardPath = internal.getAbsolutePath();
        mExtSDCardPath = dirs.length > 1 && dirs[1] != null ? dirs[1].getAbsolutePath() : null;
        mUseExtSDCard = ConfigurationManager.getUseExtSDCard(mContext) && availExtSDCard();
    }

    /** True when an external SD card is mounted. */
    public boolean availExtSDCard() {
        File[] dirs = mContext.getExternalFilesDirs(null);
        return dirs.length > 1 && dirs[1] != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]));
    }

    /** Switches storage; the external card is refused (false) when none is mounted. */
    public boolean setUseExtSDCard(boolean use) {
        if (use && !availExtSDCard()) {
            mUseExtSDCard = false;
            return false;
        }
        mUseExtSDCard = use;
        return true;
    }

    /** The folder new downloads go to. */
    public String getCurrentPath() {
        return mUseExtSDCard ? mExtSDCardPath : mIntSDCardPath;
    }

    public long getCurrentUsableSpace() {
        return new File(getCurrentPath()).getUsableSpace();
    }

    public long getCurrentTotalSpace() {
        return new File(getCurrentPath()).getTotalSpace();
    }

    /** True when the storage folder at path is there to be read and written. */
    public boolean isAvailSpace(String path) {
        if (StringUtil.isBlank(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() && dir.canWrite();
    }

    public void deleteFile(String path) {
        if (StringUtil.isBlank(path)) {
            return;
        }
        File file = new File(path);
        if (file.isFile()) {
            file.delete();
        }
    }
}
