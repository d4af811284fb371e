/*
 * Checks NaviLogger's file output for the client name "t_logger": appended timestamped lines, and
 * a trim that halves a log over 10 MB. Writes go through the logger's own thread, so each test
 * reads the file through TestMaps.flushLog, which logs a marker and waits for it; the marker is
 * therefore the last line counted.
 */
package com.veldevel.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NaviLoggerTest {
    private static final File DIR = new File("/sdcard/map/DC1D71BBB5C4D2A5E936DB79EF10C19F/t_logger");
    private static final File LOG = new File(DIR, "navigation_sdk.log");

    @Before
    public void setUp() {
        // Starts with no log folder; init then sets logPath for the name.
        TestMaps.delete(DIR);
        NaviLogger.init("t_logger");
    }

    @After
    public void tearDown() {
        TestMaps.delete(DIR);
        DIR.getParentFile().delete();
    }

    @Test
    public void writeLogAppendsTimestampedLines() throws Exception {
        NaviLogger.writeLog("first");
        NaviLogger.writeLog("second");

        List<String> lines = TestMaps.flushLog();
        assertEquals(LOG.getPath(), NaviLogger.logPath);
        // Two lines plus flushLog's marker; each begins with "time:", a millisecond timestamp and
        // three spaces.
        assertEquals(3, lines.size());
        String stamp = "time:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}   ";
        assertTrue(lines.get(0), lines.get(0).matches(stamp + "first"));
        assertTrue(lines.get(1), lines.get(1).matches(stamp + "second"));
    }

    @Test
    public void scheduleTrimKeepsTheSecondHalfOfALogPastTenMegabytes() throws Exception {
        int count = 200000;
        DIR.mkdirs();
        try (BufferedWriter out = new BufferedWriter(new FileWriter(LOG))) {
            for (int i = 1; i <= count; i++) {
                // 200,000 numbered CRLF lines of fixed width, enough to pass 10 MB as the next
                // line asserts.
                out.write(String.format("line %08d ..................................................\r\n", i));
            }
        }
        assertTrue(LOG.length() > 10 * 1024 * 1024);

        NaviLogger.scheduleTrim();
        List<String> lines = TestMaps.flushLog();
        assertTrue(lines.get(0).startsWith(String.format("line %08d ", count / 2)));
        assertTrue(lines.get(lines.size() - 2).startsWith(String.format("line %08d ", count)));
        assertEquals(count / 2 + 2, lines.size());
    }

    @Test
    public void scheduleTrimLeavesASmallLogAlone() throws Exception {
        NaviLogger.writeLog("kept");
        NaviLogger.scheduleTrim();

        List<String> lines = TestMaps.flushLog();
        // "kept" and the marker: a small log is not trimmed.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith("   kept"));
    }
}
