/*
 * Static channels that carry playback events from the player threads to UI observers. Each Relay
 * wraps a PublishSubject, so observers only get values emitted after they subscribe and nothing is
 * replayed.
 */
package com.synotia.playback.v2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class PlaybackRelays {
    public static class Relay<T> {
        private PublishSubject<T> subject;

        Relay() {
            subject = PublishSubject.create();
        }

        /**
         * Observers are scheduled through Schedulers.io() and AndroidSchedulers.mainThread().
         */
        public Observable<T> observe() {
            // Values are delivered on the main thread, whatever thread called emit.
            return subject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        }

        public void emit(T value) {
            subject.onNext(value);
        }
    }

    /**
     * Packed as beat duration in ms in the upper 16 bits and beat index in the lower 16.
     */
    public static final Relay<Integer> positionRelay = new Relay<>();

    public static final Relay<Integer> barTickRelay = new Relay<>();

    public static final Relay<Boolean> playingRelay = new Relay<>();

    public static final Relay<Integer> stopReasonRelay = new Relay<>();

    public static final Relay<Boolean> trackChangesRelay = new Relay<>();

    public static final Relay<Integer> tempoChangeRelay = new Relay<>();

    public static final Relay<Float> volumeRelay = new Relay<>();

    public static final Relay<Boolean> muteRelay = new Relay<>();

    public static final Relay<Integer> secondTickRelay = new Relay<>();
}
