package com.melrotro.microclassroom.activity;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
