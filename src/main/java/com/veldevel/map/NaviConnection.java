/*
 * Keeps one TCP link to a local service on port 14001 and hands everything it learns to a single
 * MapClient listener. connect starts a thread that retries every five seconds until a socket
 * opens; a ReadThread then forwards each chunk read. When the stream ends, the reader closes the
 * socket, reports FREE and calls connect again while running is true. State changes reach the
 * listener as JSON text through the same callback as socket data.
 */
package com.veldevel.map;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class NaviConnection {

  private Socket socket;
  private ReadThread reader;
  /**
   * Each read delivers at most 16384 bytes into one reused array, so the listener must use the
   * bytes before it returns.
   */
  private final int bufferSize = 16 * 1024;

  /**
   * Cleared only by disconnect; the retry loop and the reader's reconnect both check it.
   */
  private boolean running = false;
  private int retryCount = 0;
  /**
   * Goes FREE to CONNECTING in connect, to CONNECTED once a socket opens, and back to FREE when
   * the reader ends.
   */
  private int connState = Msg.Result.FREE;
  private MapClient listener;

  private void sendText(String text) {
    byte[] bytes = text.getBytes();
    dispatchBytes(bytes, text.length());
  }

  private void dispatchBytes(byte[] bytes, int size) {
    if (null == listener) return;

    listener.onDataReceived(bytes, size);
  }

  public void setListener(MapClient listener) {
    this.listener = listener;
  }

  public void connect() {
    running = true;
    // A second call while connecting or connected only sets running again and starts no new
    // thread.
    if (connState != Msg.Result.FREE) {
      return;
    }
    connState = Msg.Result.CONNECTING;
    sendText(buildStateMessage(connState).toString());
    new Thread() {
      @Override
      public void run() {
        super.run();
        while (running) {
          // num is the attempt count, 0 on the first pass and one higher after each failed open.
          sendText(buildNumberedStateMessage(connState, retryCount).toString());
          try {
            if (socket != null) {
              disconnect();
            }
            retryCount += 1;
            socket = new Socket("127.0.0.1", 14001);
            socket.setKeepAlive(true);
            // Set before the reader starts, so a link that drops at once still ends in FREE.
            connState = Msg.Result.CONNECTED;
         /* Set read data thread. */
            reader = new ReadThread();
            reader.start();
            sendText(buildStateMessage(connState).toString());
            // A disconnect made while the socket was opening found nothing to shut down.
            if (!running) disconnect();
            retryCount = 0;
            Log.v("Cnavi", "SDK已连上");
            break;
          } catch (IOException e) {
            e.printStackTrace();
            try {
              // A refused or failed open waits 5000 ms before the next attempt.
              Thread.sleep(5000);
            } catch (InterruptedException e1) {
              e1.printStackTrace();
            }
          }
        }
      }
    }.start();
  }

  public void disconnect() {
    retryCount = 0;
    running = false;
    // While connecting, clearing running only stops the retry loop. When connected, shutting down
    // input ends the reader's loop, so the reader closes the socket and reports FREE, and with
    // running false it does not reconnect.
    if (connState != Msg.Result.CONNECTED) {
      return;
    }
    try {
      socket.shutdownInput();
      Log.v("Cnavi", "disconnect");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private JSONObject buildStateMessage(int state) {
    JSONObject jobject = new JSONObject();
    try {
      jobject.put("type", Msg.CONNECT_STATE);
      jobject.put("state", state);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jobject;
  }

  private JSONObject buildNumberedStateMessage(int state, int num) {
    JSONObject jobject = new JSONObject();
    try {
      jobject.put("type", Msg.CONNECT_STATE);
      jobject.put("state", state);
      jobject.put("num", num);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jobject;
  }

  public int getState() {
    return connState;
  }

  public void send(String message) {
    byte[] bytes = message.getBytes();
    writeBytes(bytes);
  }

  private void writeBytes(byte[] bytes) {
    // Sends made before connecting are logged and dropped. Write errors are printed, not rethrown.
    // The field is read once, since the reader clears it when the link drops.
    Socket socket = this.socket;
    if (socket == null) {
      Log.v("Cnavi", "sendMsg socket==null");
      return;
    }
    try {
      OutputStream outputStream = socket.getOutputStream();
      outputStream.write(bytes);
      outputStream.flush();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }


  class ReadThread extends Thread {
    @Override
    public void run() {
      super.run();
      try {
        byte[] bytes = new byte[bufferSize];
        InputStream is = socket.getInputStream();
        int readCount;
        try {
          // Checking isInputShutdown lets a disconnect stop the loop even when a read has just
          // returned data.
          while (!socket.isInputShutdown() && (readCount = is.read(bytes)) != -1) {
            /* Forward received data to the listener. */
            dispatchBytes(bytes, readCount);
          }
        } catch (IOException e) {
          // A reset or failed read ends the link as a drop does.
          e.printStackTrace();
        }
        socket.close();
        socket = null;
        connState = Msg.Result.FREE;
        sendText(buildStateMessage(connState).toString());
        Log.v("Cnavi", "client drop is run again:" + running);
        if (running) {
          connect();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}
