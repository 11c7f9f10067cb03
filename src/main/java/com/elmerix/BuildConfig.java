package com.elmerix;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
