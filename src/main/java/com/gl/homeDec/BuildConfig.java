package com.gl.homeDec;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
