package com.pelvavik.yzchz;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
