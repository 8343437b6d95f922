/*
 * Runnable that holds a context, an ad unit id, a request and a callback. On run it builds a jh0
 * from the context and id and calls its d method with request.a() and the callback. Any
 * IllegalStateException raised there is handed with a fixed label to oe0.c(context).b instead of
 * propagating.
 */
package app.ads2;

import android.content.Context;

import com.google.android.gms.internal.ads.jh0;
import com.google.android.gms.internal.ads.oe0;

import x2.f_2;

public final class AdLoadTask implements Runnable {
    public final Context context;
    public final String adUnitId;
    public final f_2 request;
    public final AdLoader callback;

    @Override
    public final void run() {
        try {
            new jh0(context, adUnitId).d(request.a(), callback);
        } catch (IllegalStateException e) {
            oe0.c(context).b(e, "RewardedInterstitialAd.load");
        }
    }

    public AdLoadTask(Context context, String adUnitId, f_2 request, AdLoader callback) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.request = request;
        this.callback = callback;
    }
}
