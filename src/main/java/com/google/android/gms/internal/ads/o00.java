/*
 * Declares one shared flag built by oz.d from a key string, defaulting to true.
 */
package com.google.android.gms.internal.ads;

public final class o00 {
    public static final oz a = oz.d("gads:signals_collection_on_service:enabled", true);
}
