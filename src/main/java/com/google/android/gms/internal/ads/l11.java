/*
 * Returns cu.APP_OPEN after passing it to l24.b; b() gets an instance from k11.a().
 */
package com.google.android.gms.internal.ads;

public final class l11 implements d24 {
    @Override
    public final Object a() {
        cu appOpenType = cu.APP_OPEN;
        l24.b(appOpenType);
        return appOpenType;
    }

    public static l11 b() {
        return k11.a();
    }
}
