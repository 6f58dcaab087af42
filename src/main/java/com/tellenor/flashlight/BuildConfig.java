package com.tellenor.flashlight;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
