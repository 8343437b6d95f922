/*
 * Mutable time signature and subdivision pair that MeterRepository fills in place.
 */
package app.meter;

import com.synotia.playback.v2.data.TimeSignature;

public class MeterSettings {
    TimeSignature timeSignature;
    int subdivision;
}
