package com.veldevel.map;

import android.graphics.Bitmap;

public class MapHelper {
  static {
    System.loadLibrary("maphelper");
  }

  /**
   * Converts world to this map coordinate.
   */
  static double toGridCoord(double wpos, double origin, double resolution) {
    // Map = (world - origin) / resolution. For example, (2.5 - 0.5) / 0.05 = 40. A zero resolution
    // gives infinity or NaN.
    return (wpos - origin) / resolution;
  }

  /**
   * Converts this map coordinate  to world.
   */
  static double toWorldCoord(double pos, double origin, double resolution) {
    // Inverse of toGridCoord: 40 * 0.05 + 0.5 = 2.5.
    return pos * resolution + origin;
  }

  /**
   * Convert the world coordinates into  the map coordinates.
   */
  static double inverseOffset(double v, double v_px, double w, double resolution) {
    // Mirrors the axis about v_px + w * resolution. For example, v=1, v_px=0, w=100, resolution
    // 0.05 gives (-1 + 5) / 0.05 = 80. applyOffset turns 80 back into 1.
    return (-v + (v_px + w * resolution)) / resolution;
  }

  /**
   * Convert the map coordinates into the world coordinates.
   */
  static double applyOffset(double v, double v_px, double w, double resolution) {
    return -v * resolution + (v_px + w * resolution);
  }

  static double yawFromQuaternion(double x, double y, double z, double w) {
    // Yaw about z from quaternion (x, y, z, w), in [-pi, pi].
    return Math.atan2(2 * (w * z + x * y), 1 - (2 * (y * y + z * z)));
  }

  static double[] quaternionFromAngle(double ang) {
    double w = Math.cos(ang / 2.0);
    double z = Math.sin(ang / 2.0);
    // The array holds {0, 0, cos, sin} of half the angle, in that order.
    return new double[]{0, 0, w, z};
  }

  public static native void setPixels(Bitmap bmp, byte[] image_data, int width, int height,
                                      int tran, int movex, int movey, int color);

  public static native void invertMap(byte[] image_data, int width, int height);
}
