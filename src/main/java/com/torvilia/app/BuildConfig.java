package com.torvilia.app;

public final class BuildConfig {

  public static final boolean DEBUG = false;
}
