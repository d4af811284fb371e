/*
 * Named pose with an id, x and y values and a heading in radians, made Parcelable so it can be
 * written into an Android Parcel and rebuilt from it.
 */
package com.veldevel.map;

import android.os.Parcel;
import android.os.Parcelable;

public class PositionTag implements Parcelable {

  private double x;
  private double y;
  private double radians;
  private String name;
  private int id;

  public PositionTag() {
  }

  public PositionTag(int id, double x, double y, double radians, String name) {
    this.id = id;
    this.x = x;
    this.y = y;
    this.radians = radians;
    this.name = name;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public double getX() {
    return x;
  }

  public void setX(double pose_x) {
    this.x = pose_x;
  }

  public double getY() {
    return y;
  }

  public void setY(double pose_y) {
    this.y = pose_y;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getRadians() {
    return radians;
  }

  public void setRadians(double rad) {
    this.radians = rad;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Field order is id, x, y, name, radians; the private Parcel constructor must read in exactly
   * this order, or values land in the wrong fields.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeDouble(x);
    dest.writeDouble(y);
    dest.writeString(name);
    dest.writeDouble(radians);
  }

  private PositionTag(Parcel in) {
    id = in.readInt();
    x = in.readDouble();
    y = in.readDouble();
    name = in.readString();
    radians = in.readDouble();
  }

  /**
   * Android looks up this static field by name to rebuild tags from a Parcel, so it must stay
   * public, static and named CREATOR.
   */
  public static final Parcelable.Creator<PositionTag> CREATOR = new Parcelable
      .Creator<PositionTag>() {
    @Override
    public PositionTag createFromParcel(Parcel source) {
      return new PositionTag(source);
    }

    @Override
    public PositionTag[] newArray(int size) {
      return new PositionTag[size];
    }
  };


}
