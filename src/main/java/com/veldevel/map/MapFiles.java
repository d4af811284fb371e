package com.veldevel.map;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File work for storing maps.
 */
class MapFiles {

    /**
     * Copies every file of sourceDir into targetDir, which must exist.
     *
     * @return true when all are copied, false on an I/O error
     */
    static boolean copyMap(File sourceDir, File targetDir) {
        File[] files = sourceDir.listFiles();
        if (files == null) return false;
        try {
            for (File f : files) {
                if (f.isFile()) {
                    Files.copy(f.toPath(), new File(targetDir, f.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
