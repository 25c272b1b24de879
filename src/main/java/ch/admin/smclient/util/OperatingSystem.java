package ch.admin.smclient.util;

import java.io.File;

/**
 * operating system dependent helpers
 */
public class OperatingSystem {

    /**
     * @return the directory of the given name in the system's temp directory, created if missing
     */
    public static File createSharedTempDir(String name) {
        File dir = new File(System.getProperty("java.io.tmpdir"), name);
        dir.mkdirs();
        return dir;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").contains("Windows");
    }
}
