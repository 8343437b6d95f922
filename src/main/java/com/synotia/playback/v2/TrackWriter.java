/*
 * A thread that pulls AudioChunks from a blocking queue, announces each one on a relay and writes
 * its samples to an AudioTrack in pieces of framesPerBuffer samples. Writes carry a remainder
 * across chunks so that piece boundaries stay aligned from one chunk to the next. It starts
 * paused; resumeWriting begins consumption and terminate ends the loop.
 */
package com.synotia.playback.v2;

import android.media.AudioTrack;

import java.util.concurrent.BlockingQueue;

import audio.AudioChunk;

import com.jakewharton.rxrelay3.PublishRelay;

import io.reactivex.rxjava3.core.Observable;

public class TrackWriter extends Thread {
    private static final String tag = TrackWriter.class.getSimpleName();

    private BlockingQueue<AudioChunk> queue;

    private AudioTrack track;

    /**
     * Both flags are volatile because pause, resumeWriting and terminate are called from other
     * threads.
     */
    private volatile boolean running;

    private volatile boolean paused;

    private boolean restartPending;

    /**
     * Samples written in the last short piece of the previous chunk.
     */
    private int remainder;

    private final int bufferFrames;

    private ConsumedRelay<AudioChunk> consumed;

    static class ConsumedRelay<T> {
        private PublishRelay<T> subject;

        ConsumedRelay() {
            subject = PublishRelay.create();
        }

        public Observable<T> observe() {
            return subject;
        }

        void emit(T value) {
            subject.accept(value);
        }
    }

    ConsumedRelay<AudioChunk> getConsumed() {
        return consumed;
    }

    TrackWriter(AudioTrack track, BlockingQueue<AudioChunk> queue) {
        this.track = track;
        this.queue = queue;
        running = true;
        paused = true;
        bufferFrames = AudioEngine.framesPerBuffer;
        consumed = new ConsumedRelay<>();
        start();
    }

    void pause() {
        paused = true;
    }

    void resumeWriting() {
        paused = false;
        restartPending = true;
    }

    void terminate() {
        running = false;
    }


    @Override
    public void run() {
        while (running) {
            if (!paused) {
                try {
                    AudioChunk chunk = queue.take();
                    // Listeners hear about a chunk as soon as it is taken, before its samples are
                    // written.
                    consumed.emit(chunk);

                    if (chunk.samples != null) {
                        try {
                            // The first write tops up the previous short piece: with 240-sample
                            // pieces and 40 samples left over, it sends 200. The remainder after a
                            // chunk is the size of its final short piece, so 1000 samples from a
                            // full start leave 40.
                            int offset = bufferFrames - remainder;
                            if (offset > 0) {
                                track.write(chunk.samples, 0, offset);
                            }
                            while (offset < chunk.samples.length) {
                                track.write(chunk.samples, offset, bufferFrames);
                                offset += bufferFrames;
                            }
                            if (offset > chunk.samples.length) {
                                remainder = bufferFrames - (offset - chunk.samples.length);
                                track.write(chunk.samples, offset - bufferFrames, remainder);
                            } else {
                                remainder = 0;
                            }
                        } catch (IllegalStateException e) {
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
