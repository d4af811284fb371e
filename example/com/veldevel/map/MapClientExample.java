/*
 * Walks the map library through one complete session against a NaviServiceStub under Robolectric,
 * printing each step. It writes a tiny map folder to a temporary directory, inserts it into the
 * map store, connects, applies the map and reads it back with its tags. It then opens navigation,
 * sets the pose at the "start" tag, drives to the "goal" tag and closes navigation, and finally
 * draws the cells into a bitmap. The listener callbacks run off the test thread, so they hand over
 * the client and the map change through volatile fields and latches. Each navigation command is
 * followed by polling the navigation state before the next call, and the finally block closes the
 * client before the service and removes what the run stored under /sdcard/map.
 */
package com.veldevel.map;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The library's one short example, run on Robolectric against NaviServiceStub, the stand-in for
 * the robot's navigation service: mvn -B test -Dtest=MapClientExample
 */
@RunWith(RobolectricTestRunner.class)
public class MapClientExample {
    /**
     * Released once the initialize callback has stored the client, so the test thread does not use
     * client before the connection hands it over.
     */
    private final CountDownLatch initialized = new CountDownLatch(1);
    /**
     * Released by the mapChanged callback; run waits on it after applyMap so that getMap is read
     * only once the new map has been reported.
     */
    private volatile CountDownLatch mapChanged = new CountDownLatch(1);
    /**
     * Written on the callback thread and read on the test thread, hence volatile.
     */
    private volatile MapClient client;

    /**
     * Prints each callback with the StatusDescriptions names for its state codes; only initialize
     * and mapChanged feed the latches that run waits on.
     */
    private final MapClient.Listener listener = new MapClient.Listener() {
        public void initialize(MapClient connection) {
            System.out.println("initialize");
            client = connection;
            initialized.countDown();
        }

        public void connState(int connState, Object data) {
            System.out.println("connState " + StatusDescriptions.connStateName(connState) + " " + data);
        }

        public void mapState(int newMainState, int oldMainState, int newState, int oldState) {
            System.out.println("mapState " + StatusDescriptions.ctrlStateName(newMainState) + ", "
                    + StatusDescriptions.naviStateName(newState));
        }

        public void position(double x, double y, double yaw) {
            System.out.println("position " + x + ", " + y + ", yaw " + yaw);
        }

        public void mapChanged() {
            System.out.println("mapChanged");
            mapChanged.countDown();
        }

        public void moveError(int moveState, int moveStateSub) {
            System.out.println("moveError " + StatusDescriptions.moveErrorName(moveState));
        }
    };

    @Test
    public void run() throws Exception {
        // Points Robolectric's external storage at /sdcard, the root of the map store /sdcard/map.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        MapClient.debug(false);
        // The folder is named "demo" like its files, because insertMap takes the folder path and
        // the map is later applied by that name.
        File source = Files.createTempDirectory("maps").resolve("demo").toFile();
        source.mkdirs();
        // 4 x 3 cells, 0.5 m each; "start" and "goal" are world positions in metres.
        write(new File(source, "demo.pgm"), "P5\n4 3\n255\n", new byte[]{
                0, 0, 0, 0, 0, (byte) 254, (byte) 254, 0, 0, (byte) 254, (byte) 205, 0});
        // Resolution 0.5 and origin (0, 0) lay the 4 x 3 grid over 2 m by 1.5 m of the world.
        write(new File(source, "demo.yaml"), "image: demo.pgm\nresolution: 0.5\norigin: [0.0, 0.0, 0.0]\n", new byte[0]);
        write(new File(source, "demo.pose"), "0 0 0\n", new byte[0]);
        // The two tags come in this order; the goal's quaternion (qz 1, qw 0) gives yaw 2·atan2(1,
        // 0) = π, the opposite heading to start (qw 1, yaw 0).
        write(new File(source, "demo.loc"), "[{\"sId\":1,\"name\":\"start\",\"type\":0,\"x\":0.5,\"y\":0.5,"
                + "\"qx\":0,\"qy\":0,\"qz\":0,\"qw\":1},{\"sId\":2,\"name\":\"goal\",\"type\":0,"
                + "\"x\":1.5,\"y\":1.0,\"qx\":0,\"qy\":0,\"qz\":1,\"qw\":0}]", new byte[0]);

        // The service must exist before Connect; it is closed in finally, after the client.
        NaviServiceStub service = new NaviServiceStub();
        try {
            // insertMap copies the folder into the map store, so getAllMaps below lists "demo"
            // alongside any maps already there.
            System.out.println("insertMap: " + MapClient.insertMap(source.getPath()));
            System.out.println("getAllMaps: " + MapClient.getAllMaps());

            // Connect returns before the link is up; the client arrives later through initialize,
            // which the next line waits up to 10 s for.
            MapClient.Connect("example", listener);
            initialized.await(10, TimeUnit.SECONDS);
            // Set before applyMap so that the asynchronous result reaches a listener.
            client.setApplyMapListener(result -> System.out.println("apply map result " + result));
            System.out.println("applyMap: " + StatusDescriptions.resultName(client.applyMap("demo")));
            mapChanged.await(10, TimeUnit.SECONDS);

            // getMap reads the map in use from storage, here "demo" after applyMap; tags come back
            // in .loc order, so index 0 is start and index 1 is goal.
            Map map = MapClient.getMap();
            System.out.println("getMap: " + map.getName() + " " + map.getWidth() + " x " + map.getHeight());
            for (PositionTag tag : map.getTags()) {
                System.out.println("  tag " + tag.getName() + " at " + tag.getX() + ", " + tag.getY());
            }
            PositionTag start = map.getTags().get(0);
            PositionTag goal = map.getTags().get(1);

            System.out.println("openNavigation: " + StatusDescriptions.resultName(client.openNavigation()));
            // A command's effect shows up later as a navigation state change, so each step waits
            // for the state the next one needs: NO_INIT after opening, INIT after the pose is set,
            // ARRIVE at the goal.
            waitUntil(() -> client.getNaviState() == Msg.NaviState.NO_INIT);
            // Placing the robot at the start tag is what moves the state on to INIT.
            System.out.println("adjustPosition: " + StatusDescriptions.resultName(
                    client.adjustPosition(start.getX(), start.getY(), start.getRadians())));
            waitUntil(() -> client.getNaviState() == Msg.NaviState.INIT);
            // Registered before navigationTo so the planned path is printed when the service sends
            // it.
            client.setPathListener(path -> {
                StringBuilder text = new StringBuilder("planPath");
                for (PositionTag p : path) text.append(" (").append(p.getX()).append(", ").append(p.getY()).append(")");
                System.out.println(text);
            });
            System.out.println("navigationTo: " + StatusDescriptions.resultName(
                    client.navigationTo(goal.getX(), goal.getY(), goal.getRadians())));
            waitUntil(() -> client.getNaviState() == Msg.NaviState.ARRIVE);
            double[] pose = client.getPose();
            System.out.println("getPose: " + pose[0] + ", " + pose[1] + ", yaw " + pose[2]);
            System.out.println("cancelNavigation: " + StatusDescriptions.resultName(client.cancelNavigation()));
            System.out.println("closeNavigation: " + StatusDescriptions.resultName(client.closeNavigation()));

            // One pixel per cell; alpha 0xFF and offset (0, 0) make setPixels cover the whole
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
            MapHelper.setPixels(bitmap, map.getData(), map.getWidth(), map.getHeight(), 0xFF, 0, 0, Color.BLUE);
            // Cells are drawn in file order, so (0, 0) holds cell value 0, drawn in the given
            // blue, while (1, 1) holds 254 and (2, 2) holds 205, drawn as grey levels.
            System.out.println(String.format("pixels: (0, 0) %08x, (1, 1) %08x, (2, 2) %08x",
                    bitmap.getPixel(0, 0), bitmap.getPixel(1, 1), bitmap.getPixel(2, 2)));
        } finally {
            // Client first, then the service it talks to; both run even when a step above throws.
            MapClient.close();
            service.close();
            // Removes the copied map folder and the setting file the run leaves in the map store.
            delete(new File("/sdcard/map/demo"));
            delete(new File("/sdcard/map/setting"));
        }
    }

    /**
     * Polls every 10 ms for at most 500 tries, about 5 s, and returns quietly on timeout, so the
     * next step then runs in whatever state the client has reached.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
    }

    /**
     * Text header first, then raw bytes: the PGM needs its binary cells right after the ASCII
     * header, while the other files pass an empty array.
     */
    private static void write(File file, String text, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.write(data);
        }
    }

    /**
     * Depth first: listFiles is null for a plain or missing file, and children are deleted before
     * their folder, which File.delete cannot remove while it still has entries.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
