package dranerel.plandroid.plaIO;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots a folder can be picked on: the primary shared storage, then each other volume
 * mounted under /storage (SD cards, USB drives).
 */
public class StorageUtils {

    public static class StorageInfo {
        public final String path;
        public final boolean readonly;
        public final boolean removable;

        StorageInfo(String path, boolean readonly, boolean removable) {
            this.path = path;
            this.readonly = readonly;
            this.removable = removable;
        }
    }

    /**
     * A volume that cannot be written is listed as read-only.
     */
    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            list.add(new StorageInfo(primary.getPath(), Environment.MEDIA_MOUNTED_READ_ONLY.equals(state), false));
        }
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                // "emulated" and "self" are views of the primary storage.
                if (volume.isDirectory() && volume.canRead()
                        && !"emulated".equals(volume.getName()) && !"self".equals(volume.getName())
                        && !volume.getPath().equals(primary.getPath())) {
                    list.add(new StorageInfo(volume.getPath(), !volume.canWrite(), true));
                }
            }
        }
        return list;
    }
}
