package com.synotia.playback.v2;

/**
 * Shared hot streams that publish playback state; values emitted before a subscriber attaches are
 * not replayed to it.
 */
public class PlaybackRelays {
    public static class Relay<T> {
        private r7.a_2<T> subject;

        Relay() {
            subject = r7.a_2.D();
        }

        /**
         * Observers are scheduled through q7.a_2.a() and c7.b_2.c().
         */
        public z6.b_2<T> observe() {
            return subject
                    .w(q7.a_2.a())
                    .o(c7.b_2.c());
        }

        public void emit(T value) {
            subject.f(value);
        }
    }

    public static final Relay<Integer> positionRelay = new Relay<>();

    public static final Relay<Integer> counterRelay = new Relay<>();

    public static final Relay<Boolean> playingRelay = new Relay<>();

    public static final Relay<Integer> stopReasonRelay = new Relay<>();

    public static final Relay<Boolean> trackChangesRelay = new Relay<>();

    public static final Relay<Integer> barRelay = new Relay<>();

    public static final Relay<Float> volumeRelay = new Relay<>();

    public static final Relay<Boolean> muteRelay = new Relay<>();

    public static final Relay<Integer> tempoRelay = new Relay<>();
}
