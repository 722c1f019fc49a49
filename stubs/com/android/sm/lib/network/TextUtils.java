// Stand-in for the outside network library's TextUtils, which no registry serves.
package com.android.sm.lib.network;

public class TextUtils {

    public static boolean ckIsEmpty(String s) {
        return s == null || s.length() == 0;
    }

}
