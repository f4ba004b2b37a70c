package com.lanrilin.chatrobot;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Custom permission name, prefixed with this application's package name.
         */
        public static final String C2D_MESSAGE = "com.lanrilin.chatrobot.gcm.permission.C2D_MESSAGE";
    }
}
