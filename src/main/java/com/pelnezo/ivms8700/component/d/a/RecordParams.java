/*
 * Mutable parameter bag for reaching and recording a device stream: device identity, credentials,
 * address, file target, stream settings and a token. The constructor sets only the ParamBase
 * fields and everything else comes through setters, so unset ints read 0 and unset strings read
 * null.
 */
package com.pelnezo.ivms8700.component.d.a;

public class RecordParams extends ParamBase {
  /**
   * Channel and mode are stored as given, with no range check.
   */
  private int channel;
  private String deviceName;
  private int mode;
  private String user;
  private String password;
  private String host;
  private int port;
  private String path;
  private String fileName;
  private String caption;

  /**
   * Stream settings, stored as any int the caller passes.
   */
  private int streamType;
  private int quality;
  private int speed;

  private int width;

  /**
   * The token sits alongside user and password, and all three are plain strings set and read
   * unchanged.
   */
  private String token;


  public RecordParams(boolean enabled, String label) {
    super(enabled, label);
  }

  public int getStreamType() {
    return streamType;
  }

  public void setStreamType(int streamType) {
    this.streamType = streamType;
  }

  public void setChannel(int channel) {
    this.channel = channel;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public int getChannel() {
    return channel;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public int getSpeed() {
    return speed;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }

  public int getQuality() {
    return quality;
  }

  public void setQuality(int quality) {
    this.quality = quality;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public String getCaption() {
    return caption;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }
}
