/*
 * A singleton dk whose zza builds a new two-element ak array, holding a pl and a tk(0), on every
 * call.
 */
package com.google.android.gms.internal.ads;

public final class oo0 implements dk {
    public static final oo0 a = new oo0();

    private oo0() {
    }

    @Override
    public final ak[] zza() {
        int moduleFlags = po0.J;
        ak[] ins = new ak[2];
        ins[0] = new pl();
        ins[1] = new tk(0);
        return ins;
    }
}
