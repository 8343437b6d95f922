/*
 * Abstract callback type that fixes d_2's type parameter to RewardedInterstitial; AdLoadTask
 * passes one to jh0.d.
 */
package app.ads2;

import x2.d_2;

public abstract class AdLoader extends d_2<RewardedInterstitial> {}
