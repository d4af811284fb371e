/*
 * Plain holder for one map: a name, a width and height, a resolution, three position values px, py
 * and pz, a raw byte array and a list of PositionTag entries, with a getter and setter for each
 * and no checks or derived values.
 */
package com.veldevel.map;

import java.util.List;

public class Map {
  private String name;
  private int width;
  private int height;
  private double px;
  private double py;
  private double pz;
  private double resolution;
  private byte[] data;
  private List<PositionTag> tags;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }


  public double getResolution() {
    return resolution;
  }

  /**
   * The resolution setter and the three position setters take float but store double, so the
   * stored value is the widened float: setResolution(0.05f) reads back as about 0.0500000007, not
   * 0.05.
   */
  public void setResolution(float resolution) {
    this.resolution = resolution;
  }

  public double getPx() {
    return px;
  }

  public void setPx(float poseX) {
    this.px = poseX;
  }

  public double getPy() {
    return py;
  }

  public void setPy(float poseY) {
    this.py = poseY;
  }

  public double getPz() {
    return pz;
  }

  public void setPz(float poseZ) {
    this.pz = poseZ;
  }

  public List<PositionTag> getTags() {
    return tags;
  }

  public void setTags(List<PositionTag> tags) {
    this.tags = tags;
  }

}
