package com.veldevel.map;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Writes small map folders and cleans them up again.
 */
final class TestMaps {
    /** 3 x 2 cells, top row first. */
    static final byte[] CELLS = {0, 100, (byte) 254, (byte) 205, 0, (byte) 255};

    /**
     * Fills dir with name.pgm (one comment line), name.yaml (resolution 0.5, origin -1, -2),
     * name.pose and name.loc with "dock" at (0, -1.5) facing 90 degrees and "door" at (-0.5, -1).
     */
    static File writeMap(File dir, String name) throws IOException {
        dir.mkdirs();
        byte[] header = "P5\n# made by a test\n3 2\n255\n".getBytes(StandardCharsets.US_ASCII);
        byte[] pgm = new byte[header.length + CELLS.length];
        System.arraycopy(header, 0, pgm, 0, header.length);
        System.arraycopy(CELLS, 0, pgm, header.length, CELLS.length);
        write(new File(dir, name + ".pgm"), pgm);
        write(new File(dir, name + ".yaml"),
                "image: " + name + ".pgm\nresolution: 0.5\norigin: [-1.0, -2.0, 0.0]\n");
        write(new File(dir, name + ".pose"), "0 0 0\n");
        write(new File(dir, name + ".loc"), "[{\"sId\":1,\"name\":\"dock\",\"type\":0,\"x\":0.0,"
                + "\"y\":-1.5,\"qx\":0,\"qy\":0,\"qz\":0.7071067811865476,\"qw\":0.7071067811865476},"
                + "{\"sId\":2,\"name\":\"door\",\"type\":0,\"x\":-0.5,\"y\":-1.0,"
                + "\"qx\":0,\"qy\":0,\"qz\":0,\"qw\":1}]");
        return dir;
    }

    static void write(File file, String text) throws IOException {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Logs a marker line and waits for it: the logger's thread has run what was posted before. */
    static List<String> flushLog() throws Exception {
        NaviLogger.writeLog("marker");
        File log = new File(NaviLogger.logPath);
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            if (log.exists()) {
                List<String> lines = Files.readAllLines(log.toPath());
                if (lines.stream().anyMatch(line -> line.endsWith("   marker"))) return lines;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the log thread wrote nothing");
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    private TestMaps() {
    }
}
