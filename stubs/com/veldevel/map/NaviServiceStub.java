package com.veldevel.map;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the robot's navigation service, which runs on the robot's board and commands the
 * robot. It is not that service: it listens on 127.0.0.1:14001, speaks the protocol MapClient
 * speaks and keeps only the states and the pose that its answers are computed from.
 */
public class NaviServiceStub implements Closeable {
    private final ServerSocket server;
    private volatile Socket client;
    private volatile boolean answering = true;

    private int ctrlState = 0;
    private int naviState = 0;
    private int x86State = 1;
    // px, py, pz, qx, qy, qz, qw
    private final double[] pose = {0, 0, 0, 0, 0, 0, 1};
    private static final String[] POSE_KEYS = {"px", "py", "pz", "qx", "qy", "qz", "qw"};
    private boolean subscribed;

    public NaviServiceStub() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 14001));
        Thread thread = new Thread(this::acceptClients, "navi-service-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptClients() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                client = socket;
                readRequests(socket.getInputStream());
            } catch (IOException | JSONException e) {
                // the client went away, or the stub was closed
            }
        }
    }

    /** The client's JSON objects come back to back: each ends where the brace depth is 0 again. */
    private void readRequests(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int depth = 0;
        int c;
        while ((c = in.read()) != -1) {
            if (depth == 0 && c != '{') continue;
            request.write(c);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                handle(new JSONObject(request.toString("UTF-8")));
                request.reset();
            }
        }
    }

    private synchronized void handle(JSONObject request) throws IOException, JSONException {
        int type = request.optInt("type");
        if (type == 25 || type == 26) {
            subscribed = type == 25;
            return;
        }
        if (!answering) return;
        if (type == 7) {
            subscribed = request.optBoolean("subPath");
            send(new JSONObject().put("type", 7).put("ctrlState", ctrlState)
                    .put("naviState", naviState).put("move_error", 0).put("move_error_sub", 0)
                    .put("x86_state", x86State).put("verifyingMap", false)
                    .put("buildingMap", false).put("transmittingMap", false)
                    .put("current_pose", putPose(new JSONObject())));
        } else if (type == 3) {
            reply(request, 1);
            ctrlState = 2;
            sendState(2);
        } else if (type == 8) {
            reply(request, 1);
            moveTo(request);
            sendState(3);
        } else if (type == 5) {
            reply(request, 1);
            sendState(4);
            if (subscribed) sendPath(request);
            moveTo(request);
            sendState(5);
        } else if (type == 9) {
            reply(request, 1);
            sendState(6);
        } else if (type == 4) {
            reply(request, 1);
            ctrlState = 0;
            sendState(0);
        } else if (type == 101) {
            String name = request.optString("name");
            File map = new File("/sdcard/map", name);
            int result = map.isDirectory() ? 1 : -1003;
            if (result == 1) {
                try (OutputStream out = new FileOutputStream(new File("/sdcard/map/setting"))) {
                    out.write(new JSONObject().put("use_map", name).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
            reply(request, result);
            send(new JSONObject().put("type", 101).put("result", result));
            if (result == 1) send(new JSONObject().put("type", 13));
        }
    }

    private JSONObject putPose(JSONObject message) throws JSONException {
        for (int i = 0; i < pose.length; i++) message.put(POSE_KEYS[i], pose[i]);
        return message;
    }

    /** The pose becomes the request's; the client hears it as a position (type 15). */
    private void moveTo(JSONObject request) throws IOException, JSONException {
        for (int i = 0; i < pose.length; i++) pose[i] = request.optDouble(POSE_KEYS[i]);
        send(putPose(new JSONObject().put("type", 15)));
    }

    private void reply(JSONObject request, int reason) throws IOException, JSONException {
        send(new JSONObject().put("type", 28).put("cmd", request.optInt("type"))
                .put("reason", reason).put("seq", request.optInt("seq")));
    }

    private void sendState(int naviState) throws IOException, JSONException {
        this.naviState = naviState;
        send(new JSONObject().put("type", 1).put("ctrlState", ctrlState).put("naviState", naviState));
    }

    /** A straight line of five poses from the current pose to the target. */
    private void sendPath(JSONObject target) throws IOException, JSONException {
        JSONArray poses = new JSONArray();
        for (int i = 0; i < 5; i++) {
            double f = i / 4.0;
            poses.put(new JSONObject()
                    .put("x", pose[0] + (target.optDouble("px") - pose[0]) * f)
                    .put("y", pose[1] + (target.optDouble("py") - pose[1]) * f)
                    .put("t", target.optDouble("qx")).put("u", target.optDouble("qy"))
                    .put("v", target.optDouble("qz")).put("w", target.optDouble("qw")));
        }
        send(new JSONObject().put("type", 23).put("msg", new JSONObject().put("poses", poses)));
    }

    /** Sends a message to the current client: its JSON text and the end marker 0xFF, in one write. */
    public synchronized void send(JSONObject message) throws IOException {
        Socket socket = client;
        if (socket == null) return;
        byte[] text = message.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[text.length + 1];
        System.arraycopy(text, 0, frame, 0, text.length);
        frame[text.length] = (byte) 0xFF;
        socket.getOutputStream().write(frame);
    }

    /** With false, requests are read and left unanswered (subscriptions still count). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Closes the current client's socket, as a dropped link would. */
    public void dropClient() throws IOException {
        Socket socket = client;
        if (socket != null) socket.close();
    }

    /** Resets the current client's connection, as a failed link would: its next read fails. */
    public void resetClient() throws IOException {
        Socket socket = client;
        if (socket == null) return;
        socket.setSoLinger(true, 0);
        socket.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        dropClient();
    }
}
