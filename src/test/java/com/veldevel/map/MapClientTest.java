/*
 * Drives MapClient through a NaviServiceStub, checking what each command returns and which
 * listener callbacks follow. The listener turns every callback into a string on one blocking
 * queue; await consumes that queue in arrival order up to an expected string, so a run of awaits
 * also checks the order of the events. Service messages are injected as JSON through the stub, and
 * event appends a map change whose arrival proves the earlier messages were handled. Each test
 * starts from the map "t_nav" named in the setting file, and tearDown closes the client before the
 * stub, flushes the log and deletes the maps, the setting and the log folder.
 */
package com.veldevel.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * MapClient against the navigation service stand-in, with the map "t_nav" in use: resolution 0.5,
 * origin (-1, -2), 2 rows, so world (0, 0) is grid (2, -2) and grid (x, y) is world
 * (x / 2 - 1, -y / 2 - 1).
 */
@RunWith(RobolectricTestRunner.class)
public class MapClientTest {
    /**
     * The map store root, under the external storage that setUp sets.
     */
    private static final File MAPS = new File("/sdcard/map");
    /**
     * Log folder of the client named "t_client"; tearDown deletes it and then its parent, which
     * only goes once the parent is empty.
     */
    private static final File LOGS = new File(MAPS, "DC1D71BBB5C4D2A5E936DB79EF10C19F/t_client");

    /**
     * Filled by the listener on the client's threads and drained by await on the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private NaviServiceStub stub;
    /**
     * Handed over by initialize on another thread, hence volatile.
     */
    private volatile MapClient client;
    /**
     * Cleared by the test that disables the logger, so that tearDown does not wait for a logged
     * marker line.
     */
    private boolean logging = true;

    /**
     * Encodes each callback with its arguments in call order; positions are rounded to three
     * decimals with Locale.ROOT, so the expected strings use a dot and ignore floating-point
     * noise.
     */
    private final MapClient.Listener listener = new MapClient.Listener() {
        public void initialize(MapClient connection) {
            client = connection;
            events.add("initialize");
        }

        public void connState(int connState, Object data) {
            events.add("connState " + connState + " " + data);
        }

        public void mapState(int newMainState, int oldMainState, int newState, int oldState) {
            events.add("mapState " + newMainState + " " + oldMainState + " " + newState + " " + oldState);
        }

        public void position(double x, double y, double yaw) {
            events.add(String.format(Locale.ROOT, "position %.3f %.3f %.3f", x, y, yaw));
        }

        public void mapChanged() {
            events.add("mapChanged");
        }

        public void moveError(int moveState, int moveStateSub) {
            events.add("moveError " + moveState + " " + moveStateSub);
        }
    };

    /**
     * Every test starts with t_nav written and named as the map in use before the stub is created.
     */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        TestMaps.writeMap(new File(MAPS, "t_nav"), "t_nav");
        TestMaps.write(new File(MAPS, "setting"), "{\"use_map\":\"t_nav\"}");
        MapClient.debug(true);
        stub = new NaviServiceStub();
    }

    @After
    public void tearDown() throws Exception {
        MapClient.close();
        stub.close();
        // flushLog returns only once the logger thread has written a marker, so earlier queued
        // writes are done before the log folder is deleted.
        if (logging) TestMaps.flushLog();
        for (String name : new String[]{"t_nav", "t_other", "setting"}) {
            TestMaps.delete(new File(MAPS, name));
        }
        TestMaps.delete(LOGS);
        LOGS.getParentFile().delete();
    }

    /**
     * Blocks until initialize has delivered the client; the connState events before it are
     * consumed and dropped.
     */
    private void connect() throws Exception {
        MapClient.Connect("t_client", listener);
        await("initialize");
    }

    /** Waits for the event and returns those that came before it. */
    private List<String> await(String expected) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10000;
        String event;
        // Events that do not match are kept in seen and are lost to later awaits; the poll timeout
        // shrinks with the time left, capping the whole wait at 10 s, and a negative remainder
        // makes poll return null at once.
        while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.equals(expected)) return seen;
            seen.add(event);
        }
        fail("no '" + expected + "' after " + seen);
        // fail throws, so this return is never reached.
        return seen;
    }

    private void send(String json) throws Exception {
        stub.send(new JSONObject(json));
    }

    /** Sends the messages and a tags change after them: once that arrives, all are handled. */
    private List<String> event(String... json) throws Exception {
        for (String message : json) send(message);
        // Sent last, so the mapChanged it yields comes after every callback of the messages above;
        // the returned list holds those callbacks.
        send("{\"type\":14}");
        return await("mapChanged");
    }

    @Test
    public void connectReportsTheLinkAndShowsTheServiceState() throws Exception {
        // Called directly rather than through connect, so that the two connState events before
        // initialize can be awaited in order.
        MapClient.Connect("t_client", listener);
        await("connState 10001 0");
        await("connState 10002 0");
        await("initialize");

        // Right after connecting the getters show the stub's initial state: zero states and
        // errors, x86 link state 1, no map work, t_nav in use.
        assertEquals(0, client.getCtrlState());
        assertEquals(0, client.getNaviState());
        assertEquals(0, client.getMoveError());
        assertEquals(0, client.getMoveErrorSub());
        assertEquals(1, client.getX86ConState());
        assertFalse(client.isVerifyingMap());
        assertFalse(client.isBuildingMap());
        assertFalse(client.isTransmittingMap());
        assertEquals("t_nav", client.getMapName());
        // The pose file's world (0, 0) comes back in grid units: x = (0 + 1) / 0.5 = 2 and y = -(0
        // + 1) / 0.5 = -2.
        assertArrayEquals(new double[]{2, -2, 0}, client.getPose(), 1e-9);
    }

    @Test
    public void serviceEventsReachTheListener() throws Exception {
        connect();
        // Type 21 reaches moveError with both codes, type 27 gives a connState code that depends
        // on x86_state, and type 22 gives a third code.
        send("{\"type\":21,\"move_error\":130,\"move_error_sub\":4}");
        await("moveError 130 4");
        send("{\"type\":27,\"x86_state\":0}");
        await("connState 10005 0");
        send("{\"type\":27,\"x86_state\":1}");
        await("connState 10004 0");
        send("{\"type\":22}");
        await("connState 10003 0");
        // The trailing map change from event makes sure the three flag messages were handled
        // before the getters below are read.
        event("{\"type\":29,\"verifyingMap\":true}", "{\"type\":30,\"buildingMap\":true}",
                "{\"type\":31,\"transmittingMap\":true}");

        assertEquals(130, client.getMoveError());
        assertEquals(4, client.getMoveErrorSub());
        // 1 because the last x86_state sent was 1.
        assertEquals(1, client.getX86ConState());
        assertTrue(client.isVerifyingMap());
        assertTrue(client.isBuildingMap());
        assertTrue(client.isTransmittingMap());
    }

    @Test
    public void openAndCloseNavigation() throws Exception {
        connect();
        // mapState strings read new main state, old main state, new navigation state, old
        // navigation state; opening moves both from 0 to 2 and closing moves them back.
        assertEquals(1, client.openNavigation());
        await("mapState 2 0 2 0");
        assertEquals(1, client.closeNavigation());
        await("mapState 0 2 0 2");
    }

    @Test
    public void commandsAreAnsweredWithLoggingOff() throws Exception {
        // As in a process where NaviLogger was never initialised.
        Field handler = NaviLogger.class.getDeclaredField("handler");
        // The static field is private, so it is cleared through reflection; logging = false then
        // makes tearDown skip flushLog.
        handler.setAccessible(true);
        handler.set(null, null);
        MapClient.debug(false);
        logging = false;
        connect();

        assertEquals(1, client.openNavigation());
        assertEquals(1, client.closeNavigation());
    }

    @Test
    public void adjustPositionSetsThePose() throws Exception {
        connect();
        client.openNavigation();
        // event() drains the mapState callbacks from opening, so the awaits below can only match
        // what adjustPosition caused.
        event();
        assertEquals(1, client.adjustPosition(2, 1, Math.PI / 2));
        // The position comes back in the grid units it was sent in; 1.571 is π/2 to three
        // decimals.
        await("position 2.000 1.000 1.571");
        await("mapState 2 2 3 2");
    }

    @Test
    public void navigationToFollowsThePlannedPathToTheTarget() throws Exception {
        connect();
        client.openNavigation();
        event();
        // Grid (2, 1) is world (0, -1.5), and the target grid (1, 0) is world (-0.5, -1).
        client.adjustPosition(2, 1, 0);
        event();
        client.setPathListener(path -> {
            StringBuilder text = new StringBuilder("path");
            for (PositionTag p : path) {
                text.append(String.format(Locale.ROOT, " %.2f,%.2f,%.2f", p.getX(), p.getY(), p.getRadians()));
            }
            events.add(text.toString());
        });

        // The expected path is five evenly spaced points from (2, 1) to (1, 0), 0.25 apart on each
        // axis, each with the target heading π; after it the robot is reported at the target and
        // the navigation state moves from 4 to 5.
        assertEquals(1, client.navigationTo(1, 0, Math.PI));
        await("mapState 2 2 4 3");
        await("path 2.00,1.00,3.14 1.75,0.75,3.14 1.50,0.50,3.14 1.25,0.25,3.14 1.00,0.00,3.14");
        await("position 1.000 0.000 3.142");
        await("mapState 2 2 5 4");
    }

    @Test
    public void cancelNavigation() throws Exception {
        connect();
        client.openNavigation();
        // Cancelling straight after opening, with no pose set, still succeeds and moves the
        // navigation state from 2 to 6.
        assertEquals(1, client.cancelNavigation());
        await("mapState 2 2 6 2");
    }

    @Test
    public void applyMapSwitchesTheMapAndReloadsItsGeometry() throws Exception {
        // t_other gets its own geometry, resolution 0.25 and origin (0, 0), so a reported position
        // shows which map's geometry the client uses.
        File other = TestMaps.writeMap(new File(MAPS, "t_other"), "t_other");
        TestMaps.write(new File(other, "t_other.yaml"), "resolution: 0.25\norigin: [0.0, 0.0, 0.0]\n");
        connect();
        // An empty name and a name without a folder both give -1001; the map already named in the
        // setting gives -1002.
        assertEquals(-1001, client.applyMap(""));
        assertEquals(-1001, client.applyMap("t_missing"));
        assertEquals(-1002, client.applyMap("t_nav"));

        client.setApplyMapListener(result -> events.add("applied " + result));
        // The return value comes at once; the listener's result and mapChanged follow
        // asynchronously.
        assertEquals(1, client.applyMap("t_other"));
        await("applied 1");
        await("mapChanged");
        assertEquals("t_other", client.getMapName());
        // With t_other's geometry world (1, 0) becomes grid x = 1 / 0.25 = 4 and y = (0 + 2 × 0.25
        // - 0) / 0.25 = 2, counted down from the top edge; t_nav's geometry would have given (4,
        // -2).
        send("{\"type\":15,\"px\":1.0,\"py\":0.0,\"pz\":0,\"qx\":0,\"qy\":0,\"qz\":0,\"qw\":1}");
        await("position 4.000 2.000 0.000");
    }

    @Test
    public void aDroppedOrResetLinkReconnectsAndCloseReleasesAWaitingCaller() throws Exception {
        connect();
        // A dropped link and a reset link must both lead to the same reconnect sequence and a
        // fresh initialize.
        stub.dropClient();
        await("connState 10000 0");
        await("connState 10002 0");
        await("initialize");
        stub.resetClient();
        await("connState 10000 0");
        await("connState 10002 0");
        await("initialize");

        // With the stub silent, openNavigation blocks; the closer thread calls close after 1 s,
        // which must release that call with -1.
        stub.setAnswering(false);
        Thread closer = new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            MapClient.close();
        });
        closer.start();
        assertEquals(-1, client.openNavigation());
        closer.join();
        // After close every state getter reports -1.
        assertEquals(-1, client.getCtrlState());
        assertEquals(-1, client.getNaviState());
        assertEquals(-1, client.getMoveError());
        assertEquals(-1, client.getMoveErrorSub());
    }

    @Test
    public void navigationToChecksItsPreconditionsInOrder() throws Exception {
        connect();
        // Each step clears the condition behind the last code so that the next check shows, in
        // this order: x86 link, verifying, building, transmitting, then the control and navigation
        // states.
        event("{\"type\":27,\"x86_state\":0}");
        assertEquals(-6, client.navigationTo(1, 0, 0));
        event("{\"type\":27,\"x86_state\":1}", "{\"type\":29,\"verifyingMap\":true}",
                "{\"type\":30,\"buildingMap\":true}", "{\"type\":31,\"transmittingMap\":true}");
        assertEquals(-100, client.navigationTo(1, 0, 0));
        event("{\"type\":29,\"verifyingMap\":false}");
        assertEquals(-102, client.navigationTo(1, 0, 0));
        event("{\"type\":30,\"buildingMap\":false}");
        assertEquals(-101, client.navigationTo(1, 0, 0));
        event("{\"type\":31,\"transmittingMap\":false}");
        // -2 comes with ctrlState still 0; then ctrlState 2 with naviState 1 gives -5, and
        // naviState 2 gives -3.
        assertEquals(-2, client.navigationTo(1, 0, 0));
        event("{\"type\":1,\"ctrlState\":2,\"naviState\":1}");
        assertEquals(-5, client.navigationTo(1, 0, 0));
        event("{\"type\":1,\"ctrlState\":2,\"naviState\":2}");
        assertEquals(-3, client.navigationTo(1, 0, 0));
        // adjustPosition is accepted in the state where navigationTo returned -3; after close,
        // navigationTo returns -1.
        assertEquals(1, client.adjustPosition(1, 0, 0));
        MapClient.close();
        assertEquals(-1, client.navigationTo(1, 0, 0));
    }

    @Test
    public void anUnansweredNavigationTimesOutAndStateAndMoveErrorAreNotifiedAgain() throws Exception {
        connect();
        // State 7 and move error 129/3 are set first so that their later repeat can be recognised.
        event("{\"type\":1,\"ctrlState\":2,\"naviState\":7}",
                "{\"type\":21,\"move_error\":129,\"move_error_sub\":3}");
        // With no answer, navigationTo waits out its timeout, at least 5.9 s of real time, and
        // then returns 2.
        stub.setAnswering(false);
        long start = System.nanoTime();
        assertEquals(2, client.navigationTo(1, 0, 0));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(5900));

        // Once Robolectric's clock moves 6 s on, the listener gets the current state again with
        // old equal to new, then the last move error.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        await("mapState 2 2 7 7");
        await("moveError 129 3");
    }

    @Test
    public void cancelNavigationStopsBothNotifications() throws Exception {
        connect();
        event("{\"type\":1,\"ctrlState\":2,\"naviState\":7}",
                "{\"type\":21,\"move_error\":129,\"move_error_sub\":3}");
        // Same setup as the timeout test, but cancelNavigation is called 1 s into the unanswered
        // navigationTo.
        stub.setAnswering(false);
        Thread navigate = new Thread(() -> client.navigationTo(1, 0, 0));
        navigate.start();
        Thread.sleep(1000);
        client.cancelNavigation();
        navigate.join();

        // After the clock moves on and a second of real time passes, event() finds nothing before
        // its mapChanged, so neither repeat was sent.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        Thread.sleep(1000);
        assertEquals(new ArrayList<String>(), event());
    }

    @Test
    public void onDataReceivedJoinsChunksAndSplitsObjects() throws Exception {
        connect();
        // The first chunk ends with byte -2 and the second with -1; only their joined text forms
        // one object, so the callback shows the first chunk was buffered.
        receive("{\"type\":21,\"move_e", (byte) -2);
        receive("rror\":5,\"move_error_sub\":6}", (byte) -1);
        await("moveError 5 6");
        byte[] two = "{\"type\":22}{\"type\":21,\"move_error\":7,\"move_error_sub\":8}"
                .getBytes(StandardCharsets.UTF_8);
        // Two objects back to back with no marker byte are split and handled in order, with
        // nothing arriving before the connState.
        client.onDataReceived(two, two.length);
        assertEquals(new ArrayList<String>(), await("connState 10003 0"));
        await("moveError 7 8");
        byte[] one = "{\"type\":14}".getBytes(StandardCharsets.UTF_8);
        // Overwrites the start of the reused array, whose rest still holds the earlier moveError
        // object; event() returning no callbacks shows only the first length bytes were read.
        System.arraycopy(one, 0, two, 0, one.length);
        client.onDataReceived(two, one.length);
        await("mapChanged");
        assertEquals(new ArrayList<String>(), event());
    }

    private void receive(String text, byte marker) {
        // The appended space reserves the last byte, which is then overwritten with the marker.
        byte[] bytes = (text + " ").getBytes(StandardCharsets.UTF_8);
        bytes[bytes.length - 1] = marker;
        client.onDataReceived(bytes, bytes.length);
    }
}
