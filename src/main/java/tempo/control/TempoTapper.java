/*
 * Measures tap tempo. Each tap after the first records the gap since the previous tap into a ring
 * of ten intervals and returns their mean as BPM. A Handler starts the pulsing indicator on the
 * first tap. It stops the indicator and clears all tap data six seconds after the latest tap, or
 * when cancel is called.
 */
package tempo.control;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.synotia.tempolite.R;

import java.util.Arrays;

/**
 * Tap tempo handler and input data buffer
 */
public class TempoTapper {
    private Context context;
    private ImageView indicator;
    private AnimatorSet pulseAnimator;
    private boolean isTapping = false;
    private long lastTapTime;
    /**
     * Ring of the latest ten tap intervals in milliseconds; 0 marks a slot not yet filled.
     */
    private long[] tapIntervals;
    private int tapIndex;

    TempoTapper(Context context, ImageView indicator) {
        tapIntervals = new long[10];
        Arrays.fill(tapIntervals, 0);
        tapIndex = 0;
        this.context = context;
        this.indicator = indicator;
    }

    /**
     * Averages slots up to the first 0, so before the ring wraps only recorded intervals count.
     * For example, intervals of 500 and 500 ms average to 500, giving 60000 / 500 = 120 BPM. A
     * stored 0, as from two taps in the same millisecond, ends the sum early.
     */
    private int averageBpm() {
        double sum = 0;
        int count = 0;
        for (long interval: tapIntervals) {
            if (interval == 0) {
                break;
            }
            count++;
            sum += interval;
        }

        int bpm = -1;
        if (count != 0) {
            bpm = (int) (60000.0 / (sum / count));
        }
        return bpm;
    }

    /**
     * Runs on the looper of the thread that built the tapper. Message 0 starts a session; message
     * 1 ends it and removes every pending message, including the 6 s timeout.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    indicator.setVisibility(View.VISIBLE);
                    pulseAnimator = (AnimatorSet) AnimatorInflater
                            .loadAnimator(context, R.animator.pulse_infinite);
                    pulseAnimator.setTarget(indicator);
                    pulseAnimator.start();

                    isTapping = true;
                    lastTapTime = System.currentTimeMillis();
                    break;
                case 1:
                    // Pause condition
                    indicator.setVisibility(View.GONE);
                    if (pulseAnimator != null) pulseAnimator.cancel();

                    // Reset the state in case the tapper is called
                    isTapping = false;
                    Arrays.fill(tapIntervals, 0);
                    tapIndex = 0;
                    removeCallbacksAndMessages(null);
                    break;
            }
        }
    };

    public void cancel() {
        handler.sendEmptyMessage(1);
    }

    int tap() {
        if (isTapping) {
            // Each further tap pushes the timeout out to 6 s after this tap.
            handler.removeMessages(1, null);
            handler.sendEmptyMessageDelayed(1, 6000);

            tapIntervals[tapIndex] = System.currentTimeMillis() - lastTapTime;
            tapIndex = ++tapIndex % 10;
            lastTapTime = System.currentTimeMillis();
            return averageBpm();
        } else {
            // isTapping is set only once message 0 is handled, so this first tap records no
            // interval.
            handler.sendEmptyMessage(0);
            handler.sendEmptyMessageDelayed(1, 6000);
        }

        return -1;
    }
}
