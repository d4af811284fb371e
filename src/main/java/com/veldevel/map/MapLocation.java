package com.veldevel.map;

/**
 * One named spot of a map's .loc file, in world coordinates. Only what MapClient reads is kept.
 */
class MapLocation {
    final String name;
    final double x;
    final double y;

    MapLocation(int sId, String name, int type, double x, double y) {
        this.name = name;
        this.x = x;
        this.y = y;
    }
}
