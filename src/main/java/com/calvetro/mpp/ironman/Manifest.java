package com.calvetro.mpp.ironman;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * The permission string has to match the manifest declaration that C2DM delivery checks.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.calvetro.mpp.ironman.permission.C2D_MESSAGE";
    }
}
