// Stand-in for Google Mobile Ads' InitializationStatus: the status of an initialization that has no ad adapters.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
