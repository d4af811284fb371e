/*
 * Checks the static storage side of MapClient and MapLoader against files under /sdcard/map:
 * inserting a map folder, listing maps, reading the setting, loading a map with its tags, and
 * rejecting bad PGM headers. Source folders go in a JUnit temporary folder. Anything a test
 * creates in the map store is recorded by mine and deleted in tearDown, so entries that were there
 * before stay untouched.
 */
package com.veldevel.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapStorageTest {
    private static final File MAPS = new File("/sdcard/map");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Map store entries created by this test, deleted after it.
     */
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
    }

    @After
    public void tearDown() {
        for (File f : made) TestMaps.delete(f);
    }

    /** Returns the file under /sdcard/map, to be removed after the test unless it was there. */
    private File mine(String name) {
        File f = new File(MAPS, name);
        // Checked before the test writes anything, so an entry that already existed is never
        // recorded or deleted.
        if (!f.exists()) made.add(f);
        return f;
    }

    @Test
    public void insertMapCopiesTheFolderIntoTheMapStore() throws Exception {
        File source = TestMaps.writeMap(new File(tmp.getRoot(), "t_insert"), "t_insert");
        File target = mine("t_insert");

        // 1 means success, and each of the four files must arrive byte for byte under the same
        // name.
        assertEquals(1, MapClient.insertMap(source.getPath()));
        for (String ext : new String[]{".pgm", ".pose", ".yaml", ".loc"}) {
            assertArrayEquals(Files.readAllBytes(new File(source, "t_insert" + ext).toPath()),
                    Files.readAllBytes(new File(target, "t_insert" + ext).toPath()));
        }
    }

    @Test
    public void insertMapRefusesAFolderWithoutPoseAndAPlainFile() throws Exception {
        File source = TestMaps.writeMap(new File(tmp.getRoot(), "t_nopose"), "t_nopose");
        // A folder without its .pose file is refused with -1003, and so is a path to a single
        // file; neither creates anything in the store.
        new File(source, "t_nopose.pose").delete();
        mine("t_nopose");

        assertEquals(-1003, MapClient.insertMap(source.getPath()));
        assertEquals(-1003, MapClient.insertMap(new File(source, "t_nopose.pgm").getPath()));
        assertFalse(new File(MAPS, "t_nopose").exists());
    }

    @Test
    public void getAllMapsListsOnlyMapFoldersAndGetUsedMapReadsTheSetting() throws Exception {
        // Besides the two maps, the store holds two hex-named folders, "log", "temp", a plain file
        // and the setting, and getAllMaps must leave all of these out.
        for (String dir : new String[]{"t_a", "t_b", "3D801AA532C1CEC3EE82D87A99FDF63F",
                "DC1D71BBB5C4D2A5E936DB79EF10C19F", "log", "temp"}) {
            mine(dir).mkdirs();
        }
        TestMaps.write(mine("t_file"), "not a map");
        TestMaps.write(mine("setting"), "{\"use_map\":\"t_b\"}");

        List<String> maps = MapClient.getAllMaps();
        assertTrue(maps.contains("t_a"));
        assertTrue(maps.contains("t_b"));
        for (String skipped : new String[]{"3D801AA532C1CEC3EE82D87A99FDF63F",
                "DC1D71BBB5C4D2A5E936DB79EF10C19F", "log", "temp", "t_file", "setting"}) {
            assertFalse(skipped, maps.contains(skipped));
        }
        // getUsedMap returns the use_map value from the setting JSON.
        assertEquals("t_b", MapClient.getUsedMap());
    }

    @Test
    public void getMapLoadsCellsGeometryAndTagsOfTheUsedMap() throws Exception {
        TestMaps.writeMap(mine("t_load"), "t_load");
        TestMaps.write(mine("setting"), "{\"use_map\":\"t_load\"}");

        Map map = MapClient.getMap();
        assertEquals("t_load", map.getName());
        // Width and height come from the PGM header despite its comment line, the cells come back
        // in file order with the top row first, and the yaml origin gives px, py and pz.
        assertEquals(3, map.getWidth());
        assertEquals(2, map.getHeight());
        assertArrayEquals(TestMaps.CELLS, map.getData());
        assertEquals(0.5, map.getResolution(), 0);
        assertEquals(-1.0, map.getPx(), 0);
        assertEquals(-2.0, map.getPy(), 0);
        assertEquals(0.0, map.getPz(), 0);

        List<PositionTag> tags = map.getTags();
        assertEquals(2, tags.size());
        // Tags are converted to grid units: dock's world (0, -1.5) becomes ((0 + 1) / 0.5, -(-1.5
        // + 1) / 0.5) = (2, 1), and qz = qw = √½ gives yaw 2·atan2(qz, qw) = π/2.
        PositionTag dock = tags.get(0);
        assertEquals(1, dock.getId());
        assertEquals("dock", dock.getName());
        assertEquals(2.0, dock.getX(), 1e-9);
        assertEquals(1.0, dock.getY(), 1e-9);
        assertEquals(Math.PI / 2, dock.getRadians(), 1e-9);
        // door's world (-0.5, -1) becomes (1, 0), and qw = 1 gives yaw 0.
        PositionTag door = tags.get(1);
        assertEquals("door", door.getName());
        assertEquals(1.0, door.getX(), 1e-9);
        assertEquals(0.0, door.getY(), 1e-9);
        assertEquals(0.0, door.getRadians(), 1e-9);
    }

    @Test
    public void loadMapGivesNullForAnotherFormatAndACutHeader() throws Exception {
        // A P6 header instead of P5, and a header cut off before the maximum value, both make
        // loadMap return null.
        TestMaps.write(new File(mine("t_p6"), "t_p6.pgm"), "P6\n3 2\n255\nxxxxxx");
        TestMaps.write(new File(mine("t_cut"), "t_cut.pgm"), "P5\n3 2");

        assertNull(MapLoader.loadMap("t_p6"));
        assertNull(MapLoader.loadMap("t_cut"));
    }
}
