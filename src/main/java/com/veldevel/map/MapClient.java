/*
 * Connects an app to a navigation server through a NaviConnection, keeps a local copy of the
 * robot's control, navigation, move-error and map-activity states, and offers commands that block
 * until the server answers. Connect fills one shared instance, resets its state on a background
 * thread, reads the active map name and that map's yaml and pgm header from /sdcard/map, and only
 * then opens the connection. Incoming bytes go through onDataReceived, which joins fragments and
 * cuts out JSON objects for handleMessage; handleMessage updates the shared fields, calls the
 * listeners and wakes commands that wait on one-element result arrays. Each command sends a
 * request and waits up to 6000 ms for a CMD_RESPONSE with the same cmd type, and close wakes those
 * waiters with NO_CONNECTED. Map coordinates are converted between grid and world values using the
 * resolution, origin and height read from the map files.
 */
package com.veldevel.map;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 导航对接客户端
 */
public class MapClient {
    /**
     * Gates every NaviLogger call in this class and also whether named locations are loaded at
     * connect time. It is static and read inside Connect, so debug(false) must be called before
     * Connect to skip logger setup.
     */
    private static boolean debugEnabled = true;

    //如果不是通过Connect函数建立的连接，则identity为空，不直接使用构造函数
    private String identity;

    /**
     * Null before Connect and after close; send drops messages and getConnectionState returns -1
     * while it is null. Each Connect replaces it.
     */
    private NaviConnection connection;
    /**
     * Set by Connect and cleared by close; every callback site checks it for null first.
     */
    private Listener listener;
    /**
     * A non-null value means the path is subscribed; its presence is also sent as subPath in each
     * INIT_INFO request, so the subscription is restored after a reconnect.
     */
    private PathListener pathListener;

    //状态变量
    private int ctrlState;
    /**
     * Like the other state fields, starts at -1 after Connect and is overwritten by INIT_INFO; the
     * public getters report -1 whenever the connection is not CONNECTED, whatever the field holds.
     */
    private int naviState;
    /**
     * Holds the last move error and its sub code; a value at or above MOTOR_ID_ERROR makes
     * moveErrorTimeout report it again.
     */
    private int moveError;
    private int moveErrorSub;
    /**
     * A value of 0 or below makes every command fail with X86_NOCONNECTED before anything is sent
     * (applyMap returns -6 instead).
     */
    private int x86ConState;
    /**
     * Set by INIT_INFO and by VERIFY_MAP, TRANS_MAP and BUILD_MAP messages; while any of the three
     * flags is true, every command is refused with the matching IN_* code.
     */
    private boolean verifyingMap;
    private boolean transmittingMap;
    private boolean buildingMap;
    // 位置信息 ，x, y, theta 默认是 -1
    private final double pose[] = new double[]{-1, -1, -1};
    /**
     * Read from the setting file at connect time and on USED_MAP_CHANGED; null when that file is
     * absent or cannot be parsed. applyMap compares against it to detect the map already in use.
     */
    private String mapName;
    /**
     * Map metadata for every grid/world conversion. These fields are static and only loadMapYaml
     * and loadPgmHeader write them, so they keep their defaults (resolution 1, origin 0, height 0)
     * until a map is read, and keep the last map's values when a later read fails.
     */
    private static double resolution = 1;
    private static double originX = 0;
    private static double originY = 0;
    private static double mapWidth = 0;
    private static double mapHeight = 0;
    /**
     * Loaded only when debug logging is on and used only to put a location name into navigationTo
     * log lines; null when the .loc file does not exist.
     */
    private List<MapLocation> locations;
    /**
     * Source of request seq values: 1000 + nextInt(8999) yields 1000 through 9998.
     */
    private Random random = new Random();
    /**
     * Each one-element array is both the monitor and the value for one command type. 1 is the
     * start value, 0 means the request was sent and nothing has come back, LOCK means a caller is
     * parked in wait, and any other value is the server's result or a local failure code.
     */
    private final int[] openNavResult = {1};
    private final int[] closeNavResult = {1};
    /**
     * Receives the result field of APPLY_MAP messages, which is separate from the CMD_RESPONSE
     * that wakes applyMap.
     */
    private ApplyMapListener applyMapListener;
    /**
     * Thread and handler on which navigateTimeout and moveErrorTimeout run; both are replaced on
     * each Connect and the thread is quit by close.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    /**
     * True while navigateTimeout is queued, so it is removed before being posted again and at most
     * one copy is pending.
     */
    private boolean navigateTimeoutPending = false;
    /**
     * Posted 6000 ms after each navigation request and removed on any state change. If no change
     * came and the robot is in an error navigation state, the current state is reported again.
     */
    private final Runnable navigateTimeout = new Runnable() {
        @Override
        public void run() {
            // 超时后重新通知当前状态
            if (naviState >= Msg.NaviState.ERROR && listener != null) {
                // Old and new values are the same here, so the listener receives the unchanged
                // current state once more.
                listener.mapState(ctrlState, ctrlState, naviState, naviState);
            }
            navigateTimeoutPending = false;
        }
    };
    /**
     * True while moveErrorTimeout is queued, with the same remove-before-post rule as
     * navigateTimeoutPending.
     */
    private boolean moveErrorTimeoutPending = false;
    /**
     * Posted 6000 ms after each navigation request and removed when a MOVE_ERROR message arrives;
     * if none came and an error is still recorded, the listener gets it again.
     */
    private final Runnable moveErrorTimeout = new Runnable() {
        @Override
        public void run() {
            // 超时后仍有移动错误时，重新通知
            if (moveError >= Msg.MoveError.MOTOR_ID_ERROR && listener != null) {
                listener.moveError(moveError, moveErrorSub);
            }
            moveErrorTimeoutPending = false;
        }
    };

    /**
     * Result slots for navigationTo, cancelNavigation and adjustPosition; same 1/0/LOCK/result
     * protocol as openNavResult.
     */
    private final int[] navigateResult = {1};
    private final int[] cancelNavResult = {1};
    private final int[] adjustPositionResult = {1};

    /**
     * Holds fragments that ended with the -2 marker until a fragment ending with -1 completes the
     * message; only onDataReceived touches it.
     */
    private final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();

    /**
     * Result slot for applyMap, woken by a CMD_RESPONSE whose cmd is APPLY_MAP.
     */
    private final int[] applyMapResult = {1};

    /**
     * 取得当前地图名称
     *
     * @return 地图名称
     */
    public String getMapName() {
        return mapName;
    }

    /**
     * 是否正在校验地图
     *
     * @return true表示是
     */
    public boolean isVerifyingMap() {
        return verifyingMap;
    }

    /**
     * 是否正在建图
     *
     * @return true表示是
     */
    public boolean isBuildingMap() {
        return buildingMap;
    }

    /**
     * 是否正在传输地图
     *
     * @return true表示是
     */
    public boolean isTransmittingMap() {
        return transmittingMap;
    }

    /**
     * 取得代码运行的平台状态
     *
     * @return 大于0表示已经连接上代码运行的平台
     */
    public int getX86ConState() {
        // Unlike the other state getters, this one is not gated on the connection state, so it
        // returns the last received value even after the link drops.
        return x86ConState;
    }

    /**
     * Singleton helper
     */
    private static class SingletonHolder {
        /**
         * Created on first use of getInstance; class initialization makes this creation happen
         * once even with concurrent callers.
         */
        private static final MapClient instance = new MapClient();
    }

    /**
     * Protected so outside code in the package cannot create instances directly; the app receives
     * the shared instance only through Listener.initialize.
     */
    protected MapClient() {
    }

    /**
     * Private, so the only way for the app to obtain the client is the initialize callback fired
     * after INIT_INFO arrives.
     */
    private static MapClient getInstance() {
        return SingletonHolder.instance;
    }

    public static void debug(boolean enable) {
        debugEnabled = enable;
    }

    /**
     * 连接导航服务器
     *
     * @param identity 客户端身份标识
     * @param listener 事件通知接口
     */
    public static void Connect(String identity, Listener listener) {
        // Both arguments are required: identity goes into every message and the handler thread
        // name, and listener receives the initialize callback that hands out the client.
        if (identity == null || listener == null) {
            throw new RuntimeException("Parameters cannot be null...");
        }
        if (debugEnabled) {
            NaviLogger.init(identity);
            NaviLogger.scheduleTrim();
            NaviLogger.writeLog("start connect**************************************************  version:7");
        }
        // The listener is assigned before the connection starts, so the first connection-state
        // callback already has a receiver.
        MapClient client = getInstance();
        client.listener = listener;
        client.startConnection(identity);
    }

    private void startConnection(String identity) {
        this.identity = identity;
        // A repeated Connect drops the old connection before a new one is built. The old handler
        // thread, with its pending timeouts, is quit and a new one is started each time.
        if (connection != null) connection.disconnect();
        if (handlerThread != null) handlerThread.quit();
        handlerThread = new HandlerThread("navigation-" + identity);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        connection = new NaviConnection();
        connection.setListener(this);
        // State reset and file reads run on a separate thread so Connect returns without waiting
        // on storage. connect() is called last, so positions received afterwards are converted
        // with the map metadata just loaded.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // -1 marks every state as unknown until the server's INIT_INFO overwrites them.
                ctrlState = -1;
                naviState = -1;
                moveError = -1;
                moveErrorSub = -1;
                x86ConState = -1;
                verifyingMap = false;
                transmittingMap = false;
                buildingMap = false;
                // 位置信息 ，x, y, theta 默认是 -1
                pose[0] = -1;
                pose[1] = -1;
                pose[2] = -1;
                mapName = readUsedMapName();
                if (debugEnabled) {
                    NaviLogger.writeLog("current map name:" + mapName);
                    // Named locations are loaded only in debug mode because they are used only to
                    // label log lines.
                    locations = loadLocations(mapName);
                }
                // With no map name, the static metadata keeps whatever values it already had.
                if (mapName != null) {
                    loadMapYaml();
                    loadPgmHeader();
                }
                connection.connect();
            }
        }.start();

    }

    /**
     * 断开与导航服务器连接
     */
    public static void close() {
        if (debugEnabled) {
            NaviLogger.writeLog("disconnect**************************************************");
        }
        MapClient client = getInstance();
        // Only slots that currently have a parked caller (LOCK, 9999) are released, so a blocked
        // command returns NO_CONNECTED (-1) when the client is closed.
        if (client.openNavResult[0] == Msg.Result.LOCK) {
            synchronized (client.openNavResult) {
                client.openNavResult[0] = Msg.Result.NO_CONNECTED;
                client.openNavResult.notify();
            }
        }
        if (client.closeNavResult[0] == Msg.Result.LOCK) {
            synchronized (client.closeNavResult) {
                client.closeNavResult[0] = Msg.Result.NO_CONNECTED;
                client.closeNavResult.notify();
            }
        }
        if (client.cancelNavResult[0] == Msg.Result.LOCK) {
            synchronized (client.cancelNavResult) {
                client.cancelNavResult[0] = Msg.Result.NO_CONNECTED;
                client.cancelNavResult.notify();
            }
        }
        if (client.applyMapResult[0] == Msg.Result.LOCK) {
            synchronized (client.applyMapResult) {
                client.applyMapResult[0] = Msg.Result.NO_CONNECTED;
                client.applyMapResult.notify();
            }
        }
        if (client.navigateResult[0] == Msg.Result.LOCK) {
            synchronized (client.navigateResult) {
                client.navigateResult[0] = Msg.Result.NO_CONNECTED;
                client.navigateResult.notify();
            }
        }
        if (client.adjustPositionResult[0] == Msg.Result.LOCK) {
            synchronized (client.adjustPositionResult) {
                client.adjustPositionResult[0] = Msg.Result.NO_CONNECTED;
                client.adjustPositionResult.notify();
            }
        }
        client.listener = null;
        // State fields are not reset here; the getters still report -1 because the connection
        // becomes null.
        if (client.connection != null) {
            client.connection.disconnect();
            client.connection = null;
        }
        // Quitting the looper drops any queued navigateTimeout or moveErrorTimeout, so no
        // callbacks arrive after close.
        if (client.handlerThread != null) client.handlerThread.quit();
    }

    /**
     * Reads the map yaml line by line, splitting each on ':'; only keys starting at the first
     * column are matched. Returns false only on an I/O failure, and callers ignore the return
     * value.
     */
    private boolean loadMapYaml() {
        File file = new File("/sdcard/map/" + mapName + "/" + mapName + ".yaml");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String lineTxt;
            while ((lineTxt = reader.readLine()) != null) {
                String[] split = lineTxt.split(":");
                if (split[0].equals("resolution")) {
                    // For "resolution: 0.05", split[1] is " 0.05"; parseFloat trims the blank and
                    // the float is widened to double.
                    resolution = Float.parseFloat(split[1]);
                } else if (split[0].equals("origin")) {
                    String tmp = split[1];
                    // For "origin: [-10.0, -5.0, 0.0]", split[1] is " [-10.0, -5.0, 0.0]";
                    // dropping two leading chars and the last gives "-10.0, -5.0, 0.0", whose
                    // parts parse to -10, -5 and 0. This relies on exactly one blank after the
                    // colon.
                    tmp = tmp.substring(2, tmp.length() - 1);
                    String[] origin = tmp.split(",");
                    float originX = Float.parseFloat(origin[0]);
                    float originY = Float.parseFloat(origin[1]);
                    // Only x and y of the origin are stored in the static fields.
                    float yaw = Float.parseFloat(origin[2]);
                    MapClient.originX = originX;
                    MapClient.originY = originY;
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the width and height from the ASCII header of a binary "P5" PGM file. Example header
     * "P5\n# note\n384 512\n255": the magic is checked, '\n' is skipped, the comment line is
     * skipped, digits give width 384, the blank after them is consumed, and the next digits give
     * height 512.
     */
    private boolean loadPgmHeader() {
        File file = new File("/sdcard/map/" + mapName + "/" + mapName + ".pgm");
        DataInputStream reader = null;
        try {
            reader = new DataInputStream(new FileInputStream(file));
            char c1 = (char) reader.readByte();
            char c2 = (char) reader.readByte();
            // Any other magic leaves the previous width and height in place.
            if (c1 != 'P' || c2 != '5') {
                return false;
            }
            // Skips exactly one separator byte after the magic.
            reader.readByte();
            char ch = (char) reader.readByte();
            // Only one comment line directly after the magic is skipped.
            if (ch == '#') {
                do {
                    ch = (char) reader.readByte();
                } while (ch != '\n' && ch != '\r');
                ch = (char) reader.readByte();
            }
            if (ch < '0' || ch > '9') {
                return false;
            }
            int x = 0;
            while (ch >= '0' && ch <= '9') {
                x = x * 10 + (ch - '0');
                ch = (char) reader.readByte();
            }
            // Width is stored before the height is parsed, so a failure while reading the height
            // leaves a new width paired with the old height.
            MapClient.mapWidth = x;

            // The width loop already consumed the separator after the digits; this byte must be
            // the first height digit, so a second separator byte makes the method return false.
            ch = (char) reader.readByte();
            if (ch < '0' || ch > '9') {
                return false;
            }
            int y = 0;
            while (ch >= '0' && ch <= '9') {
                y = y * 10 + (ch - '0');
                ch = (char) reader.readByte();
            }
            MapClient.mapHeight = y;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (reader != null) try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 订阅规划路径
     */
    public void setPathListener(PathListener listener) {
        if (debugEnabled) {
            NaviLogger.writeLog("setPathListener");
        }
        // The subscribe or unsubscribe request is sent at once; with no connection it is dropped
        // by send, but the subPath flag in the next INIT_INFO request carries the choice to the
        // server.
        this.pathListener = listener;
        if (pathListener != null) {
            send(newMessage(Msg.SUB_PATH).toString());
        } else {
            send(newMessage(Msg.UNSUB_PATH).toString());
        }
    }

    public void setApplyMapListener(ApplyMapListener listener) {
        if (debugEnabled) {
            NaviLogger.writeLog("setApplyMapListener");
        }
        // Only stores the listener; results reach it from APPLY_MAP messages in handleMessage.
        this.applyMapListener = listener;
    }

    protected int getConnectionState() {
        // -1 stands for no connection and never equals Msg.Result.CONNECTED, so every caller
        // treats it as disconnected.
        if (connection == null) return -1;
        return connection.getState();
    }

    /**
     * 取得当前工控机状态
     *
     * @return 工控机状态
     */
    public int getCtrlState() {
        // The cached value survives disconnection, so this gate is what makes callers see -1 while
        // offline.
        if (getConnectionState() != Msg.Result.CONNECTED) return -1;
        return ctrlState;
    }

    /**
     * 取得当前导航位置数据
     *
     * @return 位置数据: x位于第一个元素，y位于第二个元素，角度位于第三个元素
     */
    public double[] getPose() {
        // Returns the live array, not a copy; handleMessage overwrites its elements in place in
        // grid coordinates, and all three are -1 until the first position arrives.
        return this.pose;
    }

    /**
     * 取得当前导航状态
     *
     * @return 导航状态
     */
    public int getNaviState() {
        if (getConnectionState() != Msg.Result.CONNECTED) return -1;
        return naviState;
    }

    /**
     * 取得当前移动状态
     *
     * @return 移动状态
     */
    public int getMoveError() {
        if (getConnectionState() != Msg.Result.CONNECTED) return -1;
        return moveError;
    }

    public int getMoveErrorSub() {
        if (getConnectionState() != Msg.Result.CONNECTED) return -1;
        return moveErrorSub;
    }

    private static String readUsedMapName() {
        // Reads the whole setting file as one JSON object and returns its use_map field; returns
        // null when the file is absent or reading or parsing throws.
        File file = new File("/sdcard/map/setting");
        if (file.exists()) {
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                StringBuilder sb = new StringBuilder();
                byte[] bytes = new byte[4096];
                int len;
                while ((len = is.read(bytes)) != -1) {
                    sb.append(new String(bytes, 0, len));
                }
                JSONObject res = new JSONObject(sb.toString());
                return res.optString("use_map");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 取得当前地图
     *
     * @return 地图数据
     */
    public static Map getMap() {
        // 读取地图信息
        String mapName = readUsedMapName();
        // Static and independent of the connection: it reads the map files directly, and the tags
        // are converted with this map's own origin, height and resolution instead of the static
        // fields.
        Map map = MapLoader.loadMap(mapName);
        if (map != null) {
            map.setName(mapName);
            //解析标签
            map.setTags(loadPositionTags(mapName, map.getPx(), map.getPy(), map.getHeight(), map.getResolution()));
        }
        return map;
    }

    /**
     * Returns the first location within 0.01 on both axes, in world units; for a location at
     * (2.00, 3.00), a target of (2.005, 2.996) matches and (2.02, 3.00) does not.
     */
    private MapLocation findLocationAt(double x, double y) {
        if (locations == null) return null;
        for (int i = 0; i < locations.size(); i++) {
            MapLocation loc = locations.get(i);
            if (Math.abs(x - loc.x) < 0.01 && Math.abs(y - loc.y) < 0.01) return loc;
        }
        return null;
    }

    /**
     * Returns null when the .loc file is absent, an empty list for an empty array, and, because
     * the list exists before parsing starts, the entries read so far if parsing fails part way.
     */
    private List<MapLocation> loadLocations(String mapName) {
        File file = new File("/sdcard/map/" + mapName + "/" + mapName + ".loc");
        if (!file.exists()) return null;
        InputStream is = null;
        List<MapLocation> locations = new ArrayList<>();
        try {
            is = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            byte[] bytes = new byte[8*1024];
            int len;
            while ((len = is.read(bytes)) != -1) {
                sb.append(new String(bytes, 0, len));
            }
            // The .loc file is a JSON array of objects with sId, name, type and world-coordinate x
            // and y.
            JSONArray arr = new JSONArray(sb.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                int id = item.optInt("sId");
                String name = item.optString("name");
                int type = item.optInt("type");
                double x = item.optDouble("x");
                double y = item.optDouble("y");
                locations.add(new MapLocation(id, name, type, x, y));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return locations;
    }

    /**
     * Reads the same .loc file as loadLocations but turns each entry into a PositionTag in grid
     * coordinates with a yaw from its quaternion. The parameters shadow the static fields of the
     * same names, so the caller's map values are used.
     */
    private static List<PositionTag> loadPositionTags(String mapName, double originX, double originY, double mapHeight, double resolution) {
        File file = new File("/sdcard/map/" + mapName + "/" + mapName + ".loc");
        if (!file.exists()) return null;
        InputStream is = null;
        List<PositionTag> locations = new ArrayList<>();
        try {
            is = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            byte[] bytes = new byte[8*1024];
            int len;
            while ((len = is.read(bytes)) != -1) {
                sb.append(new String(bytes, 0, len));
            }
            JSONArray arr = new JSONArray(sb.toString());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                String name = item.optString("name");
                int id = item.optInt("sId");
                int type = item.optInt("type");
                double qx = item.optDouble("qx");
                double qy = item.optDouble("qy");
                double qw = item.optDouble("qw");
                double qz = item.optDouble("qz");
                // x is converted with origin and resolution alone; y also needs the map height
                // because the grid row axis is converted through inverseOffset.
                double x = MapHelper.toGridCoord(item.optDouble("x"), originX, resolution);
                double y = MapHelper.inverseOffset(item.optDouble("y"), originY, mapHeight, resolution);
                double yaw = MapHelper.yawFromQuaternion(qx, qy, qz, qw);
                locations.add(new PositionTag(id, x, y, yaw, name));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return locations;
    }

    /**
     * Builds the common request header with a random seq in 1000 through 9998; used where the
     * caller does not log the seq.
     */
    protected JSONObject newMessage(int type) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            message.put("identity", identity);
            message.put("version", 7);
            message.put("seq", 1000 + random.nextInt(8999));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Same header with a caller-chosen seq, so the request and the command's log lines carry the
     * same number.
     */
    protected JSONObject newMessageWithSeq(int type, int seq) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            message.put("identity", identity);
            message.put("version", 7);
            message.put("seq", seq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * 打开导航
     *
     * @return 执行结果
     */
    public int openNavigation() {
        // The seq is chosen here so the start and result log lines and the request all share it.
        int seq = 1000 + random.nextInt(8999);
        if (debugEnabled) {
            NaviLogger.writeLog("start open navigation   seq:" + seq);
        }
        int result = sendOpenNavigation(seq);
        if (debugEnabled) {
            NaviLogger.writeLog("open navigation result:" + StatusDescriptions.resultName(result) + "   seq:" + seq);
        }
        return result;
    }

    private int sendOpenNavigation(int seq) {
        // Checks run in a fixed order and the first failing one decides the code, e.g. a connected
        // client with x86ConState 0 gets X86_NOCONNECTED even while a map is being built.
        if (getConnectionState() != Msg.Result.CONNECTED) return Msg.Result.NO_CONNECTED;
        if (x86ConState <= 0) return Msg.Result.X86_NOCONNECTED;
        if (verifyingMap) return Msg.Result.IN_VERIFY_MAP;
        if (buildingMap) return Msg.Result.IN_BUILD_MAP;
        if (transmittingMap) return Msg.Result.IN_TRANS_MAP;
        // Reset to 0 before sending, so a response that arrives during send is stored as a
        // non-zero value and noticed by the check below.
        openNavResult[0] = 0;
        send(newMessageWithSeq(Msg.OPEN_NAVI, seq).toString());
        // 0 means no response yet. Under the monitor the caller sets LOCK and waits; handleMessage
        // stores the result under the same monitor and notifies only on LOCK. Holding the monitor
        // for both check and wait means a response cannot arrive unseen between them; the two
        // fast-response logs mark a result that came before the first check or before the monitor
        // was taken.
        if (openNavResult[0] == 0) {
            synchronized (openNavResult) {
                if (openNavResult[0] == 0) {
                    try {
                        openNavResult[0] = Msg.Result.LOCK;
                        // wait releases the monitor, letting handleMessage or close store a value
                        // and notify within the 6000 ms.
                        openNavResult.wait(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Still LOCK means neither a response nor close arrived in time, so the slot
                    // becomes RESULT_RES_TIMEOUT.
                    if (openNavResult[0] == Msg.Result.LOCK) openNavResult[0] = Msg.Result.RESULT_RES_TIMEOUT;
                } else if (debugEnabled) NaviLogger.writeLog("open navigation fast response2 seq:" + seq);
            }
        } else if (debugEnabled) NaviLogger.writeLog("open navigation fast response1 seq:" + seq);
        return openNavResult[0];
    }

    /**
     * 关闭导航
     *
     * @return 执行结果
     */
    public int closeNavigation() {
        int seq = 1000 + random.nextInt(8999);
        if (debugEnabled) NaviLogger.writeLog("start close navigation   seq:" + seq);
        int result = sendCloseNavigation(seq);
        if (debugEnabled) {
            NaviLogger.writeLog("close navigation result:" + StatusDescriptions.resultName(result) + "   seq:" + seq);
        }
        return result;
    }

    private int sendCloseNavigation(int seq) {
        // Same preconditions, handshake and 6000 ms limit as sendOpenNavigation, using
        // closeNavResult.
        if (getConnectionState() != Msg.Result.CONNECTED) return Msg.Result.NO_CONNECTED;
        if (x86ConState <= 0) return Msg.Result.X86_NOCONNECTED;
        if (verifyingMap) return Msg.Result.IN_VERIFY_MAP;
        if (buildingMap) return Msg.Result.IN_BUILD_MAP;
        if (transmittingMap) return Msg.Result.IN_TRANS_MAP;
        closeNavResult[0] = 0;
        send(newMessageWithSeq(Msg.CLOSE_NAVI, seq).toString());
        if (closeNavResult[0] == 0) {
            synchronized (closeNavResult) {
                if (closeNavResult[0] == 0) {
                    try {
                        closeNavResult[0] = Msg.Result.LOCK;
                        closeNavResult.wait(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (closeNavResult[0] == Msg.Result.LOCK) closeNavResult[0] = Msg.Result.RESULT_RES_TIMEOUT;
                } else if (debugEnabled) NaviLogger.writeLog("close navigation fast response2 seq:" + seq);
            }
        } else if (debugEnabled) NaviLogger.writeLog("close navigation fast response1 seq:" + seq);
        return closeNavResult[0];
    }

    /**
     * 导航到指定位置
     *
     * @param targetX  目标点X坐标
     * @param targetY  目标点Y坐标
     * @param yaw      角度
     * @return 执行结果
     */
    public int navigationTo(double targetX, double targetY, double yaw) {
        // Targets are in grid coordinates; for the log they are converted to world coordinates so
        // they can be matched against the named locations.
        int seq = 1000 + random.nextInt(8999);
        if (debugEnabled) {
            double x = MapHelper.toWorldCoord(targetX, originX, resolution);
            double y = MapHelper.applyOffset(targetY, originY, mapHeight, resolution);
            MapLocation loc = findLocationAt(x, y);
            if (loc != null) {
                NaviLogger.writeLog("start navigate to:" + loc.name + "  x:" + x + "  y:" + y + "  seq:" + seq);
            } else {
                NaviLogger.writeLog("start navigate to  x:" + x + "  y:" + y + "  seq:" + seq);
            }
        }
        int result = sendNavigateTo(targetX, targetY, yaw, seq);
        if (debugEnabled) {
            NaviLogger.writeLog("navigate to  result:" + StatusDescriptions.resultName(result) + "   seq:" + seq);
        }
        return result;
    }

    /**
     * Sends a navigation goal and waits for its CMD_RESPONSE, and also starts the two 6000 ms
     * timeouts that report a standing error again if the server stays silent.
     */
    private int sendNavigateTo(double targetX, double targetY, double yaw, int seq) {
        if (getConnectionState() != Msg.Result.CONNECTED) return Msg.Result.NO_CONNECTED;
        if (x86ConState <= 0) return Msg.Result.X86_NOCONNECTED;
        if (verifyingMap) return Msg.Result.IN_VERIFY_MAP;
        if (buildingMap) return Msg.Result.IN_BUILD_MAP;
        if (transmittingMap) return Msg.Result.IN_TRANS_MAP;
        // Beyond the common checks, control must be in NAVIGATION and navigation must be past
        // NO_INIT: below it gives NO_PREPARED, equal to it gives NO_CHECK_POSITION.
        if (ctrlState != Msg.CtrlState.NAVIGATION) return Msg.Result.NO_NAVIGATION;
        if (naviState < Msg.NaviState.NO_INIT) return Msg.Result.NO_PREPARED;
        if (naviState == Msg.NaviState.NO_INIT) return Msg.Result.NO_CHECK_POSITION;
        JSONObject message = newMessageWithSeq(Msg.NAVI_DES, seq);
        // Grid target to world coordinates, the frame the server receives.
        double x = MapHelper.toWorldCoord(targetX, originX, resolution);
        double y = MapHelper.applyOffset(targetY, originY, mapHeight, resolution);
        double pz = 0;
        double[] quaternion = MapHelper.quaternionFromAngle(yaw);
        // Any queued copy is removed before posting again, so repeated goals keep one pending
        // timeout that counts from the latest request.
        if (navigateTimeoutPending) {
            handler.removeCallbacks(navigateTimeout);
            navigateTimeoutPending = false;
        }
        // Runs on the handler thread whether or not the command succeeds; the next state change
        // cancels it.
        handler.postDelayed(navigateTimeout, 6000);
        navigateTimeoutPending = true;
        if (moveErrorTimeoutPending) {
            handler.removeCallbacks(moveErrorTimeout);
            moveErrorTimeoutPending = false;
        }
        // Cancelled only by an incoming MOVE_ERROR message or by cancelNavigation.
        handler.postDelayed(moveErrorTimeout, 6000);
        moveErrorTimeoutPending = true;
        // Reset to 0 before sending for the same reason as in sendOpenNavigation.
        navigateResult[0] = 0;
        try {
            message.put("px", x);
            message.put("py", y);
            message.put("pz", pz);
            message.put("qx", quaternion[0]);
            message.put("qy", quaternion[1]);
            message.put("qw", quaternion[2]);
            message.put("qz", quaternion[3]);
            send(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (navigateResult[0] == 0) {
            synchronized (navigateResult) {
                if (navigateResult[0] == 0) {
                    try {
                        navigateResult[0] = Msg.Result.LOCK;
                        navigateResult.wait(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (navigateResult[0] == Msg.Result.LOCK) navigateResult[0] = Msg.Result.RESULT_RES_TIMEOUT;
                } else if (debugEnabled) NaviLogger.writeLog("navigate to fast response2 seq:" + seq);
            }
        } else if (debugEnabled) NaviLogger.writeLog("navigate to fast response1 seq:" + seq);
        return navigateResult[0];
    }

    /**
     * 取消导航
     *
     * @return 执行结果
     */
    public int cancelNavigation() {
        int seq = 1000 + random.nextInt(8999);
        if (debugEnabled) NaviLogger.writeLog("start cancel navigation   seq:" + seq);
        int result = sendCancelNavigation(seq);
        if (debugEnabled) {
            NaviLogger.writeLog("cancel navigation result:" + StatusDescriptions.resultName(result) + "   seq:" + seq);
        }
        return result;
    }

    private int sendCancelNavigation(int seq) {
        if (getConnectionState() != Msg.Result.CONNECTED) return Msg.Result.NO_CONNECTED;
        if (x86ConState <= 0) return Msg.Result.X86_NOCONNECTED;
        if (verifyingMap) return Msg.Result.IN_VERIFY_MAP;
        if (buildingMap) return Msg.Result.IN_BUILD_MAP;
        if (transmittingMap) return Msg.Result.IN_TRANS_MAP;
        // Both timeouts are dropped before the cancel request, so no delayed error report follows
        // a cancellation.
        if (navigateTimeoutPending) {
            handler.removeCallbacks(navigateTimeout);
            navigateTimeoutPending = false;
        }
        if (moveErrorTimeoutPending) {
            handler.removeCallbacks(moveErrorTimeout);
            moveErrorTimeoutPending = false;
        }
        JSONObject message = newMessageWithSeq(Msg.CANCEL_NAVI, seq);
        // Reset to 0 before sending, same handshake as the other commands.
        cancelNavResult[0] = 0;
        try {
            message.put("id", "1");
            send(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (cancelNavResult[0] == 0) {
            synchronized (cancelNavResult) {
                if (cancelNavResult[0] == 0) {
                    try {
                        cancelNavResult[0] = Msg.Result.LOCK;
                        cancelNavResult.wait(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (cancelNavResult[0] == Msg.Result.LOCK) cancelNavResult[0] = Msg.Result.RESULT_RES_TIMEOUT;
                } else if (debugEnabled) NaviLogger.writeLog("cancel navigation fast response2 seq:" + seq);
            }
        } else if (debugEnabled) NaviLogger.writeLog("cancel navigation fast response1 seq:" + seq);
        return cancelNavResult[0];
    }

    /**
     * 修正导航位置
     *
     * @param x     X坐标
     * @param y     Y坐标
     * @param yaw   角度
     * @return 执行结果
     */
    public int adjustPosition(double x, double y, double yaw) {
        int seq = 1000 + random.nextInt(8999);
        if (debugEnabled) NaviLogger.writeLog("start adjust position   seq:" + seq);
        int result = sendAdjustPosition(x, y, yaw, seq);
        if (debugEnabled) NaviLogger.writeLog("adjust position result:"
                + StatusDescriptions.resultName(result));
        return result;
    }

    private int sendAdjustPosition(double x, double y, double yaw, int seq) {
        if (getConnectionState() != Msg.Result.CONNECTED) return Msg.Result.NO_CONNECTED;
        if (x86ConState <= 0) return Msg.Result.X86_NOCONNECTED;
        if (verifyingMap) return Msg.Result.IN_VERIFY_MAP;
        if (buildingMap) return Msg.Result.IN_BUILD_MAP;
        if (transmittingMap) return Msg.Result.IN_TRANS_MAP;
        // Unlike sendNavigateTo, NO_INIT is accepted here; only states below it are refused with
        // NO_PREPARED.
        if (ctrlState != Msg.CtrlState.NAVIGATION) return Msg.Result.NO_NAVIGATION;
        if (naviState < Msg.NaviState.NO_INIT) return Msg.Result.NO_PREPARED;
        JSONObject message = newMessageWithSeq(Msg.INIT_POS, seq);
        // Grid position to world coordinates before sending as INIT_POS.
        double targetX = MapHelper.toWorldCoord(x, originX, resolution);
        double targetY = MapHelper.applyOffset(y, originY, mapHeight, resolution);
        double pz = 0;
        double[] quaternion = MapHelper.quaternionFromAngle(yaw);
        adjustPositionResult[0] = 0;
        try {
            message.put("px", targetX);
            message.put("py", targetY);
            message.put("pz", pz);
            message.put("qx", quaternion[0]);
            message.put("qy", quaternion[1]);
            message.put("qw", quaternion[2]);
            message.put("qz", quaternion[3]);
            send(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (adjustPositionResult[0] == 0) {
            synchronized (adjustPositionResult) {
                if (adjustPositionResult[0] == 0) {
                    try {
                        adjustPositionResult[0] = Msg.Result.LOCK;
                        adjustPositionResult.wait(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (adjustPositionResult[0] == Msg.Result.LOCK) adjustPositionResult[0] = Msg.Result.RESULT_RES_TIMEOUT;
                } else if (debugEnabled) NaviLogger.writeLog("adjust position fast response2 seq:" + seq);
            }
        } else if (debugEnabled) NaviLogger.writeLog("adjust position fast response1 seq:" + seq);
        return adjustPositionResult[0];
    }

    protected void send(String message) {
        // With no connection the message is silently dropped.
        if (connection != null) connection.send(message);
    }

    /**
     * The last byte of each chunk is a marker: -1 ends a fragmented message, -2 means more
     * fragments follow, anything else means the chunk is a complete message. E.g. "{\"a\"" then
     * -2, followed by ":1}" then -1, buffers the first part and then handles "{\"a\":1}". The
     * message is then scanned for top-level objects, so "{...}{...}" yields two handleMessage
     * calls.
     */
    void onDataReceived(byte[] read, int length) {
        byte end = read[length - 1];
        byte[] message;
        // 末字节 -1 表示分段结束，-2 表示还有后续分段
        if (end == -1) {
            receiveBuffer.write(read, 0, length - 1);
            message = receiveBuffer.toByteArray();
            receiveBuffer.reset();
        } else if (end == -2) {
            receiveBuffer.write(read, 0, length - 1);
            return;
        } else {
            // Copies just the first length bytes; the marker check does not apply to these chunks,
            // so the last byte stays part of the message.
            message = Arrays.copyOf(read, length);
        }
        if (message == null) return;
        int start = -1;
        int leftCount = 0;
        // Braces and brackets are counted together as one depth, and an object is emitted when a
        // closing '}' brings the depth back to zero.
        for (int i = 0, len = message.length; i < len; i++) {
            byte c = message[i];
            if (c == '{' || c == '[') {
                // start marks the '{' that opens the current top-level object; a top-level array
                // never sets it, so arrays are not emitted.
                if (c == '{' && start == -1) start = i;
                leftCount++;
            }
            if (c == '}' || c == ']') {
                leftCount--;
                if (leftCount == 0 && c == '}' && start != -1) {
                    String line = new String(message, start, i + 1 - start);
                    handleMessage(line);
                    start = -1;
                }
            }
        }
    }

    /**
     * Parses one JSON object and dispatches on its type; text that does not parse is dropped.
     * Listener callbacks run on the thread that delivered the data.
     */
    private void handleMessage(String message) {
        JSONObject res = null;
        try {
            res = new JSONObject(message);
        } catch (JSONException e) {
        }
        if (res == null) {
            return;
        }
        // optInt yields 0 when type is missing, and a type no branch matches is ignored.
        int type = res.optInt("type");
        if (type == Msg.CONNECT_STATE) {
            // 用于监测是否网络连接正常
            int connState = res.optInt("state");
            int num = res.optInt("num");
            if (listener != null) {
                listener.connState(connState, num);
                if (debugEnabled) NaviLogger.writeLog("connect state:" + StatusDescriptions.connStateName(connState) + " num:" + num);
            }
            // 已经连接上，请求初始化数据
            if (connState == Msg.Result.CONNECTED) {
                JSONObject msgJson = newMessage(Msg.INIT_INFO);
                try {
                    msgJson.put("subPath", pathListener != null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                send(msgJson.toString());
            }
        } else if (type == Msg.INIT_INFO) {
            // Overwrites every cached state field at once; the pose changes only when current_pose
            // is present.
            int mainState = res.optInt("ctrlState");
            int sonState = res.optInt("naviState");
            ctrlState = mainState;
            naviState = sonState;
            moveError = res.optInt("move_error");
            moveErrorSub = res.optInt("move_error_sub");
            x86ConState = res.optInt("x86_state");
            verifyingMap = res.optBoolean("verifyingMap");
            buildingMap = res.optBoolean("buildingMap");
            transmittingMap = res.optBoolean("transmittingMap");
            // 位置信息
            if (res.has("current_pose")) {
                JSONObject poseData = res.optJSONObject("current_pose");
                // Server pose is in world coordinates; stored pose is in grid coordinates.
                double x = MapHelper.toGridCoord(poseData.optDouble("px"), originX, resolution);
                double y = MapHelper.inverseOffset(poseData.optDouble("py"), originY, mapHeight, resolution);
                double yaw = MapHelper.yawFromQuaternion(poseData.optDouble("qx"), poseData.optDouble("qy"), poseData.optDouble("qz"), poseData.optDouble("qw"));
                pose[0] = x;
                pose[1] = y;
                pose[2] = yaw;
            }
            if (debugEnabled) {
                NaviLogger.writeLog("receive init info mainState:" + StatusDescriptions.ctrlStateName(mainState)
                        + ",  sonState:" + StatusDescriptions.naviStateName(sonState)
                        + ",  moveError:" + StatusDescriptions.moveErrorName(moveError)
                        + ",  moveErrorSub:" + moveErrorSub
                        + ",  x86State:" + x86ConState
                        + ",  verifying:" + verifyingMap
                        + ",  building:" + buildingMap
                        + ",  transmitting:" + transmittingMap);
            }
            // This is the point where the app first receives the client instance.
            if (listener != null) listener.initialize(this);
        } else if (type == Msg.STATE) {
            // 状态变化
            int mainState = res.optInt("ctrlState");
            int sonState = res.optInt("naviState");
            if (debugEnabled) {
                NaviLogger.writeLog("receive state change  mainState:" + StatusDescriptions.ctrlStateName(mainState)
                        + ",  sonState:" + StatusDescriptions.naviStateName(sonState));
            }
            // The listener is called only when either state changed, and the fields are updated
            // afterwards, so getters called inside mapState still return the old values. Any
            // change cancels navigateTimeout because the server has reported progress.
            if (mainState != ctrlState || sonState != naviState) {
                if (navigateTimeoutPending) {
                    handler.removeCallbacks(navigateTimeout);
                    navigateTimeoutPending = false;
                }
                if (listener != null)
                    listener.mapState(mainState, ctrlState, sonState, naviState);
            }
            ctrlState = mainState;
            naviState = sonState;
        } else if (type == Msg.SUB_POSITION) {
            // Converts the server position to grid coordinates and updates the shared pose in
            // place; x and y pass through float on the way to the listener, so they lose precision
            // there.
            double x = MapHelper.toGridCoord(res.optDouble("px"), originX, resolution);
            double y = MapHelper.inverseOffset(res.optDouble("py"), originY, mapHeight, resolution);
            double yaw = MapHelper.yawFromQuaternion(res.optDouble("qx"), res.optDouble("qy"), res.optDouble("qz"), res.optDouble("qw"));
            pose[0] = x;
            pose[1] = y;
            pose[2] = yaw;
            if (listener != null) listener.position((float) x, (float) y, yaw);
        } else if (type == Msg.USED_MAP_CHANGED) {
            // The new name is read from the setting file, not from the message, and the yaml and
            // pgm metadata are reloaded before the listener is told.
            String newMapName = readUsedMapName();
            if (debugEnabled) {
                NaviLogger.writeLog("receive map change new name:" + newMapName + ",  old name:" + mapName);
            }
            mapName = newMapName;
            if (mapName != null) {
                loadMapYaml();
                loadPgmHeader();
            }
            if (listener != null) listener.mapChanged();
        } else if (type == Msg.TAGS_CHANGED) {
            if (debugEnabled) {
                NaviLogger.writeLog("receive tags chage");
            }
            // Tag changes use the same mapChanged callback as a map switch.
            if (listener != null) listener.mapChanged();
        } else if (type == Msg.MOVE_ERROR) {
            moveError = res.optInt("move_error");
            moveErrorSub = res.optInt("move_error_sub");
            if (debugEnabled) NaviLogger.writeLog("receive move error:"
                    + StatusDescriptions.moveErrorName(moveError) + "  sub:" + moveErrorSub);
            // A fresh report makes the delayed repeat unnecessary, so it is cancelled before the
            // listener is called.
            if (moveErrorTimeoutPending) {
                handler.removeCallbacks(moveErrorTimeout);
                moveErrorTimeoutPending = false;
            }
            if (listener != null) listener.moveError(moveError, moveErrorSub);
        } else if (type == Msg.CONN_X86_TIMEOUT) {
            if (debugEnabled) {
                NaviLogger.writeLog("receive x86 connect state1:" + StatusDescriptions.connStateName(Msg.Result.CONN_X86_TIMEOUT));
            }
            // Reported through connState with data 0; x86ConState is left as it was.
            if (listener != null) listener.connState(Msg.Result.CONN_X86_TIMEOUT, 0);
        } else if (type == Msg.GLOBAL_PATH) {
            // Each pose carries world x and y and a quaternion in fields t, u, v and w; all are
            // converted to grid tags with id 0 and name global_path and delivered only when a path
            // listener is set.
            JSONObject msg = res.optJSONObject("msg");
            JSONArray arr = msg.optJSONArray("poses");
            List<PositionTag> path = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                double x = MapHelper.toGridCoord(item.optDouble("x"), originX, resolution);
                double y = MapHelper.inverseOffset(item.optDouble("y"), originY, mapHeight, resolution);
                double yaw = MapHelper.yawFromQuaternion(item.optDouble("t"), item.optDouble("u"), item.optDouble("v"), item.optDouble("w"));
                path.add(new PositionTag(0, x, y, yaw, "global_path"));
            }
            if (pathListener != null) pathListener.planPath(path);
        } else if (type == Msg.CONN_X86_STATE) {
            x86ConState = res.optInt("x86_state");
            if (debugEnabled) NaviLogger.writeLog("receive x86 connect state2:" + StatusDescriptions.connStateName(x86ConState > 0 ? Msg.Result.CONN_X86_CONNECTED : Msg.Result.CONN_X86_DISCONNECTED));
            // Any x86_state above 0 is reported as CONN_X86_CONNECTED, otherwise as
            // CONN_X86_DISCONNECTED.
            if (listener != null) listener.connState(x86ConState > 0 ? Msg.Result.CONN_X86_CONNECTED : Msg.Result.CONN_X86_DISCONNECTED, 0);
        } else if (type == Msg.VERIFY_MAP) {
            // These three flags gate every command, so their updates take effect on the next
            // command call.
            verifyingMap = res.optBoolean("verifyingMap");
            if (debugEnabled) NaviLogger.writeLog("receive verifying:" + verifyingMap);
        } else if (type == Msg.TRANS_MAP) {
            transmittingMap = res.optBoolean("transmittingMap");
            if (debugEnabled) NaviLogger.writeLog("receive transmitting:" + transmittingMap);
        } else if (type == Msg.BUILD_MAP) {
            buildingMap = res.optBoolean("buildingMap");
            if (debugEnabled) NaviLogger.writeLog("receive building:" + buildingMap);
        } else if (type == Msg.APPLY_MAP) {
            int result = res.optInt("result");
            if (debugEnabled) NaviLogger.writeLog("receive apply map result:" + result);
            // This result goes only to applyMapListener; the blocking applyMap is woken by a
            // CMD_RESPONSE instead.
            if (applyMapListener != null) applyMapListener.onResult(result);
        } else if (type == Msg.CMD_RESPONSE) {
            int cmd = res.optInt("cmd");
            // The result is taken from the reason field. Responses are matched to a slot by cmd
            // alone; seq is only logged.
            int result = res.optInt("reason");
            int seq = res.optInt("seq");
            if (debugEnabled) NaviLogger.writeLog("receive " + StatusDescriptions.msgTypeName(cmd)
                    + " response result:" + StatusDescriptions.resultName(result)
                    + (seq > 0 ? "  seq:" + seq : ""));
            if (cmd == Msg.OPEN_NAVI) {
                synchronized (openNavResult) {
                    // Each branch stores the result under the slot's monitor and notifies only if
                    // a caller is parked; otherwise the caller finds the value on its own check. A
                    // response with no caller waiting simply overwrites the slot.
                    int formerValue = openNavResult[0];
                    openNavResult[0] = result;
                    if (formerValue == Msg.Result.LOCK) openNavResult.notify();
                }
            } else if (cmd == Msg.CLOSE_NAVI) {
                synchronized (closeNavResult) {
                    int formerValue = closeNavResult[0];
                    closeNavResult[0] = result;
                    if (formerValue == Msg.Result.LOCK) closeNavResult.notify();
                }
            } else if (cmd == Msg.CANCEL_NAVI) {
                synchronized (cancelNavResult) {
                    int formerValue = cancelNavResult[0];
                    cancelNavResult[0] = result;
                    if (formerValue == Msg.Result.LOCK) cancelNavResult.notify();
                }
            } else if (cmd == Msg.INIT_POS) {
                synchronized (adjustPositionResult) {
                    int formerValue = adjustPositionResult[0];
                    adjustPositionResult[0] = result;
                    if (formerValue == Msg.Result.LOCK) adjustPositionResult.notify();
                }
            } else if (cmd == Msg.NAVI_DES) {
                synchronized (navigateResult) {
                    int formerValue = navigateResult[0];
                    navigateResult[0] = result;
                    if (formerValue == Msg.Result.LOCK) navigateResult.notify();
                }
            } else if (cmd == Msg.APPLY_MAP) {
                synchronized (applyMapResult) {
                    int formerValue = applyMapResult[0];
                    applyMapResult[0] = result;
                    if (formerValue == Msg.Result.LOCK) applyMapResult.notify();
                }
            }
        }
    }

    /**
     * 取得所有保存的地图
     * @return 地图名称列表
     */
    public static List<String> getAllMaps() {
        // Lists the subdirectories of the map folder on external storage as map names, leaving out
        // the four reserved entries below and any plain file; an absent folder gives an empty
        // list.
        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "map" + File.separator;
        File dir = new File(path);
        List<String> maps = new ArrayList<>();
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().equals("3D801AA532C1CEC3EE82D87A99FDF63F")) continue;
                    if (f.getName().equals("DC1D71BBB5C4D2A5E936DB79EF10C19F")) continue;
                    if (f.getName().equals("log")) continue;
                    if (f.getName().equals("temp")) continue;
                    if (f.isFile()) continue;
                    maps.add(f.getName());
                }
            }
        }
        return maps;
    }

    /**
     * 获取正在使用的地图名称
     *
     * @return 地图名称
     */
    public static String getUsedMap() {
        return readUsedMapName();
    }

    /**
     * 导入地图
     *
     * @param mapDir 地图目录路径
     * @return 1成功，其他表示失败
     */
    public static int insertMap(String mapDir) {
        // The folder's own name must prefix all three files: for "/data/x/office" it needs
        // office.pgm, office.pose and office.yaml, which are copied into /sdcard/map/office. The
        // server is not told about the new map.
        File file = new File(mapDir);
        if (file.exists() == false || file.isDirectory() == false) {
            return Msg.Result.INVALID_MAP_PATH;
        }
        String fileName = file.getName();
        File pgm = new File(file, fileName + ".pgm");
        File pose = new File(file, fileName + ".pose");
        File yaml = new File(file, fileName + ".yaml");
        if (pgm.exists() == false || pose.exists() == false || yaml.exists() == false) {
            return Msg.Result.INVALID_MAP_PATH;
        }
        File targetDir = new File("/sdcard/map/" + fileName);
        targetDir.mkdirs();
        if (MapFiles.copyMap(file, targetDir)) {
            return Msg.Result.RESULT_OK;
        } else {
            return Msg.Result.INSERT_MAP_FAIL;
        }
    }

    /**
     * 应用指定地图
     *
     * @param mapName 地图名称
     * @return 应用地图请求的结果
     */
    public int applyMap(String mapName) {
        // The local checks run before the connection checks, so an unknown or current map name is
        // reported even while offline.
        if (TextUtils.isEmpty(mapName)) {
            return Msg.Result.INVALID_MAP;
        }
        boolean mapExists = false;
        for (String m : getAllMaps()) {
            if (m.equals(mapName)) {
                mapExists = true;
                break;
            }
        }
        if (!mapExists) {
            return Msg.Result.INVALID_MAP;
        } else if (mapName.equals(getMapName())) {
            return Msg.Result.IN_USED_MAP;
        }

        if (getConnectionState() != Msg.Result.CONNECTED) return Msg.Result.NO_CONNECTED;
        if (getX86ConState() <= 0) return -6; //x86代码运行平台
        if (isVerifyingMap()) return Msg.Result.IN_VERIFY_MAP;
        if (isBuildingMap()) return Msg.Result.IN_BUILD_MAP;
        if (isTransmittingMap()) return Msg.Result.IN_TRANS_MAP;
        // Same 0/LOCK handshake and 6000 ms limit as the other commands, without fast-response
        // logging.
        applyMapResult[0] = 0;
        // Uses a random seq because this command does not log one.
        JSONObject msgJson = newMessage(Msg.APPLY_MAP);
        try {
            msgJson.put("name", mapName);
            send(msgJson.toString());
        } catch (JSONException e) {
        }
        if (applyMapResult[0] == 0) {
            synchronized (applyMapResult) {
                if (applyMapResult[0] == 0) {
                    try {
                        applyMapResult[0] = Msg.Result.LOCK;
                        applyMapResult.wait(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (applyMapResult[0] == Msg.Result.LOCK) applyMapResult[0] = Msg.Result.RESULT_RES_TIMEOUT;
                }
            }
        }
        return applyMapResult[0];
    }

    /**
     * 事件通知接口
     */
    public interface Listener {
        /**
         * 已完成初始化信息接收
         */
        void initialize(MapClient client);

        /**
         * 网络链接状态变化
         */
        void connState(int connState, Object data);

        /**
         * 当前地图状态变化事件
         */
        void mapState(int newMainState, int oldMainState, int newState, int oldState);

        /**
         * 当前地图位置变化
         */
        void position(double x, double y, double yaw);

        /**
         * 地图发生变化的事件
         */
        void mapChanged();

        /**
         * 移动状态变化
         */
        void moveError(int moveState, int moveStateSub);
    }

    /**
     * Receives each planned global path as grid-coordinate tags, called on the thread that
     * delivered the GLOBAL_PATH message.
     */
    public interface PathListener {
        void planPath(List<PositionTag> path);
    }

    /**
     * Receives the result field of each APPLY_MAP message, independent of the value applyMap
     * returns.
     */
    public interface ApplyMapListener {
        void onResult(int result);
    }
}
