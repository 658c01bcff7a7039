package com.gl.QCHome;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
