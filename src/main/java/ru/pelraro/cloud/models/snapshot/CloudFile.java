package ru.pelraro.cloud.models.snapshot;

/**
 * A file or folder of the cloud storage, addressed by its "/"-separated path.
 */
public class CloudFile {

    /**
     * Joins a folder path and a name with exactly one "/" between them.
     */
    public static String concatPath(String folder, String name) {
        // "/a" + "b" and "/a/" + "b" both give "/a/b"; "" + "b" gives "/b".
        return folder.endsWith("/") ? folder + name : folder + "/" + name;
    }
}
