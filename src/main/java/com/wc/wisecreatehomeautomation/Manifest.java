/*
 * Exposes one custom permission name as a string constant under Manifest.permission.
 */
package com.wc.wisecreatehomeautomation;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.wc.wisecreatehomeautomation.permission.JPUSH_MESSAGE";
    }
}
