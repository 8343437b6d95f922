/*
 * Process-wide raw WeakHashMap whose entries vanish once their keys become unreachable.
 */
package app.ads;

import java.util.WeakHashMap;

@Deprecated
public final class AdRegistry {
    public static final WeakHashMap registry = new WeakHashMap();
}
