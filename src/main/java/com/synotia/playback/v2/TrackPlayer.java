/*
 * Streams a song through a three-stage pipeline. A PlaybackWorker fills a two-slot queue with
 * AudioChunks, and a TrackWriter thread takes each chunk, reports it and writes its samples to the
 * AudioTrack. Reported chunks are handled on the callback handler's looper, which republishes
 * tempo, tick, volume and beat events. Beat positions go to a separate position thread that waits
 * until the playhead reaches each beat before emitting it. stop tears the pipeline down and
 * creates a fresh track, so the next play starts a new session.
 */
package com.synotia.playback.v2;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.synotia.playback.v2.data.Song;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import audio.AudioChunk;

public class TrackPlayer extends BasePlayer {
    /**
     * PlaybackHandler passes itself; chunk handling runs on its looper, and the finished-playback
     * STOP is sent to it.
     */
    private Handler callbackHandler;

    private HandlerThread positionThread;

    private Handler positionHandler;

    private PlaybackWorker playbackWorker;

    private TrackWriter trackWriter;

    private Song song;

    private Disposable subscription;

    TrackPlayer(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    private void startPositionThread() {
        // Created once and reused across sessions; as a daemon thread it does not keep the process
        // alive.
        if (positionThread == null) {
            positionThread = new HandlerThread("Playback Position Thread", Process.THREAD_PRIORITY_AUDIO);
            positionThread.setDaemon(true);
            positionThread.start();
            positionHandler = new Handler(positionThread.getLooper()) {
                private boolean cancelled = false;

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            cancelled = false;
                            // hasMessages(1) is polled inside the wait because this thread cannot
                            // process a queued cancel until the loop ends; an
                            // IllegalStateException from the track drops the report.
                            try {
                                // Busy-waits until the playhead reaches the beat time,
                                // so the position is reported when the sound is heard.
                                while (!(cancelled = hasMessages(1)) && track.getPlaybackHeadPosition() < msg.arg2) {
                                }
                            } catch (IllegalStateException e) {
                                return;
                            }
                            if (!cancelled) {
                                // Beat duration in the upper 16 bits, beat index in the lower 16 bits.
                                int beatIndex = msg.arg1;
                                int beatDurationMs = (Integer) msg.obj;
                                PlaybackRelays.positionRelay.emit((beatDurationMs << Short.SIZE) | (beatIndex));
                            }
                            break;
                        case 1:
                            // A waiting report ends and is dropped as soon as a cancel is queued;
                            // the reports queued before the cancel are removed when it is sent.
                            cancelled = true;
                            break;
                    }
                }
            };
        }
    }

    private void startTrackWriter(BlockingQueue<AudioChunk> queue) {
        // The writer thread starts paused in its constructor; resumeWriting lets it begin taking
        // chunks.
        trackWriter = new TrackWriter(track, queue);
        trackWriter.setName("Reader Thread");
        trackWriter.setPriority(Thread.NORM_PRIORITY);
        trackWriter.resumeWriting();
    }

    private void startWorker(BlockingQueue<AudioChunk> queue, int soundSet, int trackerStartCount,
                             boolean allowTrackChanges, boolean autoAdvance) {
        playbackWorker = new PlaybackWorker(queue);
        playbackWorker.setName("Writer Thread");
        playbackWorker.setPriority(Thread.MAX_PRIORITY);
        playbackWorker.play(song, soundSet, trackerStartCount,
                allowTrackChanges, autoAdvance);
    }

    private void handleChunk(AudioChunk chunk) {
        // A finished chunk ends the subscription first so no later chunk is handled. It then asks
        // PlaybackHandler to stop, with arg1 of 1 and arg2 set from stopAtEnd.
        if (chunk.finished) {
            subscription.dispose();
            Message stopMsg = callbackHandler.obtainMessage(PlaybackHandler.PlaybackCommand.STOP.ordinal());
            stopMsg.arg1 = 1;
            stopMsg.arg2 = (chunk.stopAtEnd ? 1 : 0);
            callbackHandler.sendMessage(stopMsg);
        } else {
            // A beatIndex of -1 marks a chunk that contains no beat.
            if (chunk.beatIndex != -1) {
                sendPosition(chunk.beatIndex, chunk.beatTime, chunk.beatDurationMs);
            }
            if (chunk.tempoChanged) {
                PlaybackRelays.tempoChangeRelay.emit(chunk.tempo);
            }
            // 1 is AudioManager.AUDIOFOCUS_GAIN, so a sounding chunk restores full volume and a
            // silent one drops it to 0; setVolumeLevel only acts when the level changes.
            setVolumeLevel((chunk.silent) ? 0 : 1);
            if (chunk.secondTick > 0) {
                PlaybackRelays.secondTickRelay.emit(chunk.secondTick);
            }
            if (chunk.barTick > 0) {
                PlaybackRelays.barTickRelay.emit(chunk.barTick);
            }
        }
    }

    private void sendPosition(int beatIndex, int beatTime, int beatDurationMs) {
        // arg2 is the playhead frame the report waits for, and the duration travels as a boxed
        // Integer in obj.
        Message msg = Message.obtain(positionHandler, 0, beatIndex, beatTime);
        msg.obj = beatDurationMs;
        positionHandler.sendMessage(msg);
    }

    private void cancelPositionUpdates() {
        if (positionHandler != null) {
            // Queued reports are dropped first, and the cancel message then ends any report still
            // waiting in its loop.
            positionHandler.removeMessages(0);
            Message msg = Message.obtain(positionHandler, 1);
            positionHandler.sendMessage(msg);
        }
    }

    @Override
    public void changeSound(int choice) {
    }

    @Override
    public void setAllowTrackChanges(boolean allowTrackChanges) {
        if (playbackWorker != null) {
            playbackWorker.setCounting(allowTrackChanges);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void stop() {
        // Pausing and then flushing discards audio still queued in the track before it is stopped,
        // so nothing buffered plays after stop.
        track.pause();
        track.flush();
        track.stop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int underruns = track.getUnderrunCount();
            // On API 24 and later, more than one underrun is logged as a non-fatal with device
            // details and the buffer size.
            if (underruns > 1) {
                String msg = "Underrun = " + underruns + " " + Build.MANUFACTURER + " " + Build.MODEL + " sdk = " + Build.VERSION.SDK_INT +
                        " buffer = " + AudioEngine.getInstance().getBufferBytes();
                FirebaseCrashlytics.getInstance().recordException(new Exception(msg));
            }
        }
        track.release();
        if (playbackWorker != null) {
            playbackWorker.pause();
            playbackWorker.shutdown();
            playbackWorker.interrupt();
        }
        if (trackWriter != null) {
            trackWriter.pause();
            trackWriter.terminate();
        }
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        cancelPositionUpdates();
        // A fresh, not-yet-playing track replaces the released one, so isPlaying turns false and
        // the next play builds a new pipeline.
        track = initTrack();
    }

    @Override
    public void play(Song song, boolean restart, int soundSet, int trackerStartCount, boolean allowTrackChanges, boolean autoAdvance) {
        // With restart set, a running session is stopped and playback starts fresh; otherwise, a
        // playing track has only its worker's song updated.
        if (restart && isPlaying()) {
            stop();
        }
        this.song = song;
        if (!isPlaying()) {
            startPositionThread();
            final int QUEUE_SIZE = 2;
            // At most two chunks wait between the worker and the writer, which limits how far
            // generated audio can run ahead of the track.
            BlockingQueue<AudioChunk> queue = new LinkedBlockingQueue<>(QUEUE_SIZE);
            startWorker(queue, soundSet, trackerStartCount,
                    allowTrackChanges, autoAdvance);
            // The track plays before the TrackWriter starts, so its writes go into a playing stream.
            track.play();
            startTrackWriter(queue);
            // Chunks are emitted on the writer thread. observeOn moves their handling onto the
            // callback looper, the same thread that runs stop, so chunk handling and teardown
            // never overlap.
            subscription = trackWriter.getConsumed().observe().observeOn(AndroidSchedulers.from(callbackHandler.getLooper()))
                    .subscribe(chunk -> handleChunk(chunk));
        } else {
            playbackWorker.play(song, soundSet, trackerStartCount,
                    allowTrackChanges, autoAdvance);
        }
    }
}
