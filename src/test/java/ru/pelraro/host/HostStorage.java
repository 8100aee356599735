package ru.pelraro.host;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The device's external storage under Robolectric, which has none mounted: mounted, with the
 * Download folder and room on it, as a phone has it.
 */
public class HostStorage {

    public static void mount() {
        // Without a mounted state the app treats external storage as unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        new File(root, Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // 1000 blocks in total, with every one of them free and available.
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
    }
}
