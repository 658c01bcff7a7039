package com.gl.intelag;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
