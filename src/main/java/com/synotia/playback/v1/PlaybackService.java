/*
 * Plays a looping metronome bar from a bound service: loadSong and stopPlayback post messages to
 * PlaybackHandler, which runs on its own looper thread and holds the song, clip and track state. A
 * load turns the song's tempo, meter and accent states into one static AudioTrack buffer that
 * holds the whole bar, then loops it and puts the service in the foreground with an ongoing
 * notification. While the bar plays, a position tracker polls the playback head every few
 * milliseconds and reports the current LED index through a reply messenger. Stop, sound-level and
 * mute requests go through the same queue, so each is handled in order with pending loads.
 */
package com.synotia.playback.v1;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.data.Song;
import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;
import com.synotia.views.LEDButton.LedStyle;

import sound.ClipTable;
import sound.WavClip;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PlaybackService extends Service {
    /**
     * Returned from every onBind; it declares no members of its own.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * The song is stored for a later sound-level reload. Queued loads are removed before the new
     * one is sent, so only the latest song waits; the new message is obtained before the removal
     * but sent after it, so the removal does not drop it.
     */
    public void loadSong(Song song){
        this.song = song;
        Bundle b = new Bundle();
        b.putInt("temp", song.getTempo());
        b.putInt("meter_code", song.getMeterCode());
        b.putInt("beat_code", song.getSubdivision());
        b.putSerializable("beat_states", song.getAccents());
        b.putIntArray("sub_beat_states", song.getSubdivisionPattern());
        Message msg = playbackHandler.obtainMessage(PlaybackHandler.LOAD_SONG);
        msg.setData(b);
        playbackHandler.removeMessages(PlaybackHandler.LOAD_SONG);
        playbackHandler.sendMessage(msg);
    }

    /**
     * Pending loads are dropped first, so a stop is never followed by a stale load queued before
     * it.
     */
    public void stopPlayback(){
        playbackHandler.removeMessages(PlaybackHandler.LOAD_SONG);
        playbackHandler.sendEmptyMessage(PlaybackHandler.STOP_PLAYBACK);
    }

    private Song song;
    private LooperThread playbackThread;
    private PlaybackHandler playbackHandler;
    // Binder given to clients
    private LocalBinder binder = new LocalBinder();
    private final static String TAG = PlaybackService.class.getSimpleName();

    public PlaybackService() {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Returning true makes the system call onRebind, which is empty here, when a client binds
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LooperThread blocks until its looper exists, so the handler can be built on it at once.
        playbackThread = new LooperThread("playback thread");
        playbackHandler = new PlaybackHandler(this, playbackThread.getLooper());
    }

    @Override
    public void onDestroy() {
        // The stop releases the track and ends the position tracker; quitting safely lets it run
        // first and discards only the messages due later.
        stopPlayback();
        playbackThread.quitLooper();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Handles messages on the playback thread's looper and uses the outer service to start and
     * stop the foreground notification.
     */
    public class PlaybackHandler extends Handler {

        /**
         * Set while a load is being prepared; a LOAD_SONG that finds it set is posted again 30 ms
         * later.
         */
        private boolean busy;

        //track
        private AudioTrack track;
        private AudioTrack bufferTrack;
        /**
         * Last LED index reported by the tracker; a load made while playing starts from the index
         * after it.
         */
        private int currentBeat;

        private PlaybackPositionTracker positionTracker;
        private Messenger replyMessenger;

        private android.content.Context context;

        //sound sets
        private int currentLevel;
        /**
         * Indexed by sound level; column 0 holds the main clip's resource id and column 1 the
         * alternate clip's.
         */
        private int[][] clipTable;

        private WavClip clip;
        private WavClip clipAlt;
        private WavClip scratchClip;
        private boolean muted;

        //song status
        private int temp, beatCode, beatValue, meterCode, subBeatStates[], subBeatPattern[], nMuted, nUnmuted;
        /**
         * Milliseconds per LED, derived from tempo and note value on each load.
         */
        private int ledDuration;
        private LedStyle ledStates[];
        private LedStyle ledTypes[];
        private int numLeds;
        /**
         * Frames in the whole bar buffer; set by initTrack and used as the loop end and by the
         * tracker.
         */
        private int frameCount;

        // message types
        public static final int LOAD_SONG = 0;
        public static final int STOP_PLAYBACK = 2;
        public static final int SET_SOUND_LEVEL = 3;
        public static final int SET_MUTE = 4;


        /**
         * Built in the service's onCreate, on the main thread, with the playback looper; the clips
         * for the saved sound set load here, before any message runs.
         */
        public PlaybackHandler(android.content.Context context, Looper looper) {
            super(looper);

            this.context = context;
            clipTable = ClipTable.table;
            TempoSettings settings = TempoSettings.getInstance(context);
            currentLevel = settings.getSoundSet();
            selectClips(currentLevel);

            busy = false;

            // The tracker is created here, on the constructing thread, and that fixes the thread
            // its polling runs on.
            positionTracker = new PlaybackPositionTracker();

            muted = false;
        }

        private void writeSilence(int i) {
            byte[] b = new byte[i];
            byte v = silenceByte(clip);
            for(int e = 0; e < i; e++) b[e] = v;
            int pos = track.getPlaybackHeadPosition();
            track.write(b, pos * getFrameSize(clip) - 200, i);
        }

        /**
         * Lays out one bar as numLeds LEDs, each split into one slot per sub-beat entry; every
         * slot is baseLength bytes and starts as silence.
         */
        private byte[] buildBuffer()  {
            int frameSize = getFrameSize(clip);
            byte silence = silenceByte(clip);
            // Bytes per LED, rounded up to a whole frame; the rounding adds a full frame even when
            // the size is already aligned. At 44100 Hz mono 16-bit and 500 ms this gives 44100 × 2
            // × 500 / 1000 = 44100, which becomes 44102.
            int size =(int)(clip.sampleRate * frameSize * ledDuration / 1000);
            size += (frameSize - (size % frameSize));
            // The slot length is rounded the same way: with two sub-beats, 44102 / 2 = 22051
            // becomes 22052, and four LEDs give 22052 × 2 × 4 = 176416 bytes.
            int baseLength = size / subBeatPattern.length;
            baseLength += (frameSize - (baseLength % frameSize));
            size = baseLength * subBeatPattern.length * numLeds;
            byte[] buffer = new byte[size];
            for(int i = 0; i < size; i++) buffer[i] = silence;
            // A clip longer than a slot is cut to the slot length.
            int mainLen = clip.data.length < baseLength ? clip.data.length : baseLength;
            int at = 0;
            int altAccent = 0;
            for(int i = 0; i < this.numLeds; i++){
                // A slot stays silent when its LED is TYPE_SILENT or its sub-beat state is 2; the
                // first slot of a TYPE_TICK LED gets the main clip, and every other sounding slot
                // gets the alternate clip.
                for(int c = 0; c < subBeatPattern.length; c++){
                    // sub-beat state 2 is muted
                    if (ledTypes[i] == LedStyle.TYPE_SILENT || subBeatPattern[c] == 2){
                        at += baseLength;
                        continue;
                    }
                    int len = mainLen;
                    int i2;
                    if (ledTypes[i] == LedStyle.TYPE_TICK && c == 0){
                        for (i2 = 0; i2 < len - altAccent; i2++) {
                            buffer[at++] = clip.data[i2];
                        }
                    }
                    else {
                        len = clipAlt.data.length < baseLength ? clipAlt.data.length : baseLength;
                        for (i2 = 0; i2 < len - altAccent; i2++) {
                            buffer[at++] = clipAlt.data[i2];
                        }
                    }
                    at += altAccent;
                    // Skipping the rest of the slot puts at on the next slot's start, whether or
                    // not the clip filled the slot.
                    if (baseLength > len){
                        at += baseLength - len;
                    }
                }
            }
            return buffer;
        }

        /**
         * Bytes per frame are channels times bytes per sample: 4 for stereo 16-bit, down to 1 for
         * mono 8-bit, and 0 for any other combination.
         */
        private int getFrameSize(WavClip clip){
            if (clip.channelConfig == AudioFormat.CHANNEL_OUT_STEREO){
                if (clip.encoding == AudioFormat.ENCODING_PCM_16BIT){
                    return 4;
                } else if (clip.encoding == AudioFormat.ENCODING_PCM_8BIT){
                    return 2;
                } else {
                    return 0;
                }
            } else if (clip.channelConfig == AudioFormat.CHANNEL_OUT_MONO){
                if (clip.encoding == AudioFormat.ENCODING_PCM_16BIT){
                    return 2;
                } else if (clip.encoding == AudioFormat.ENCODING_PCM_8BIT){
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        private void selectClips(int level) {
            clip = loadClip(clipTable[level][0]);
            clipAlt = loadClip(clipTable[level][1]);
        }


        /**
         * 8-bit PCM is unsigned, so its midpoint 128 is stored as the byte -128; 16-bit PCM is
         * signed and silent at 0.
         */
        private byte silenceByte(WavClip clip) {return (byte)(clip.encoding == AudioFormat.ENCODING_PCM_8BIT ? -128 : 0);}

        private AudioTrack initTrack()  {
            if (scratchClip == null) scratchClip = new WavClip();
            if (scratchClip.data != null) scratchClip.data = null;
            // The buffer uses the main clip's format, and the alternate clip's bytes are copied
            // into it unchanged.
            scratchClip.channelConfig = clip.channelConfig;
            scratchClip.encoding = clip.encoding;
            scratchClip.sampleRate = clip.sampleRate;
            scratchClip.data = buildBuffer();

            AudioTrack t;
            try{
                // MODE_STATIC with a size equal to the buffer: the whole bar is written once, and
                // after that the track only loops it.
                t = new AudioTrack(AudioManager.STREAM_MUSIC,
                        scratchClip.sampleRate,
                        scratchClip.channelConfig,
                        scratchClip.encoding,
                        scratchClip.data.length,
                        AudioTrack.MODE_STATIC);

                // An uninitialised track or a negative write result releases the track and returns
                // null; a thrown exception returns null directly.
                if(t.getState() == AudioTrack.STATE_UNINITIALIZED){
                    new Exception("initTrack() error: " + "state = STATE_UNINITIALIZED, " +
                            "isPlaying() = " + isPlaying()
                    );
                    t.release();
                    return null;
                }

                int result = t.write(scratchClip.data, 0, scratchClip.data.length);
                if(result<0){
                    new Exception("initTrack() write error: " +
                            "result = " + result +
                            "isPlaying() = " + isPlaying()
                    );
                    t.release();
                    return null;
                }
            }
            catch(Exception e){
                return null;
            }

            // With the 176416-byte example and 2-byte frames, this is 88208 frames.
            frameCount = scratchClip.data.length / getFrameSize(clip);
            return t;
        }

        /**
         * Reads a 44-byte canonical WAV header in little-endian order, so the data chunk must
         * follow the fmt chunk directly. A non-PCM format, a channel count other than 1 or 2, a
         * rate outside 11025 to 48000 Hz or a sample size other than 8 or 16 bits throws, and the
         * catch then returns the clip with only the fields set so far and no data.
         */
        private WavClip loadClip(final int id){
            final WavClip clip = new WavClip();
            final ByteBuffer header = ByteBuffer.allocate(44);
            header.order(ByteOrder.LITTLE_ENDIAN);

            try (InputStream in = getResources().openRawResource(id)) {
                in.read(header.array(), header.arrayOffset(), header.capacity());

                header.rewind();
                header.getInt(); // RIFF
                header.getInt(); // size
                header.getInt(); // WAVE
                header.getInt(); // fmt
                header.getInt(); // fmt chunk size
                // encoding briefly holds the format code 1; the bits-per-sample check below
                // replaces it with the AudioFormat encoding.
                short s = header.getShort(); // format
                if (s == 1){ // linear pcm
                    clip.encoding = s;
                }
                else{
                    throw new Exception("Not linear pcm format : " + s);
                }
                s = header.getShort(); // chanel count
                if (s == 1 || s == 2){
                    clip.channelConfig =
                            (s == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
                    clip.channelCount = s;
                }
                else {
                    throw new Exception("Not supported number of channels : " + s);
                }
                int i = header.getInt(); // sample rate
                if (i >= 11025 && i <= 48000) {
                    clip.sampleRate = i;
                }
                else{
                    throw new Exception("Not supported sampling rate : " + i);
                }
                clip.byteRate = header.getInt(); // byte rate

                s = header.getShort(); // block size

                s = header.getShort(); // bits per sample
                if (s == 8) {
                    clip.encoding = AudioFormat.ENCODING_PCM_8BIT;
                }
                else if (s == 16){
                    clip.encoding = AudioFormat.ENCODING_PCM_16BIT;
                }
                else{
                    throw new Exception("Not supported sample size : " + s);
                }
                clip.bytesPerSample = s / 8;

                header.getInt(); // data
                int l = header.getInt(); // data length

                // The header's data length sets the array size; a length of zero or less leaves
                // data null.
                if (l > 0) {
                    clip.data = new byte[l];
                    in.read(clip.data, 0, l);
                }

            } catch (Exception e) {
            }

            return clip;
        }

        // Handles load, stop, sound-level and mute requests on the playback thread.
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case LOAD_SONG:
                    if (busy){
                        sendMessageDelayed(msg, 30);
                        break;
                    }
                    busy = true;

                    Bundle b = msg.getData();
                    temp = b.getInt("temp");
                    meterCode = b.getInt("meter_code");
                    ledStates = (LedStyle[]) b.getSerializable("beat_states");
                    subBeatStates = b.getIntArray("sub_beat_states");
                    beatCode = b.getInt("beat_code");
                    nMuted = b.getInt("n_muted");
                    nUnmuted = b.getInt("n_unmuted");
                    // numLeds and beatValue both come from the meter code through Song.
                    numLeds = Song.toGroupIndex(meterCode);
                    beatValue = Song.getNoteValue(meterCode);

                    // For 2 and 4, one LED lasts a beat, 60000 / temp ms, which is 500 ms at 120
                    // bpm. For 8 it is a third of that, 166 ms at 120 bpm, because integer
                    // division drops the remainder.
                    switch(beatValue) {
                        case 4:
                        case 2:
                            subBeatPattern = subBeatStates;
                            ledDuration = 60000 / temp;
                            ledTypes = ledStates;
                            break;
                        case 8:
                            subBeatPattern = subBeatStates;
                            ledDuration =
                                    (60000 / (temp)) / 3;
                            ledTypes = ledStates;
                            break;
                    }

                    prepareAndPlay();
                    break;
                // The tracker is stopped first, then the track is stopped, released and cleared,
                // and stopForeground(true) removes the ongoing notification.
                case STOP_PLAYBACK:
                    positionTracker.stop();
                    if (track != null) {
                        writeSilence(2000);
                        track.stop();
                        track.release();
                        track = null;
                    }
                    stopForeground(true);
                    this.busy = false;
                    break;
                // New clips only take effect through a rebuilt buffer, so a playing track is
                // stopped and the stored song is reloaded; the stop is queued ahead of the load
                // and runs first.
                case SET_SOUND_LEVEL:
                    if (currentLevel != msg.arg1){
                        currentLevel = msg.arg1;
                        selectClips(currentLevel);
                    }

                    if(isPlaying()){
                        playbackHandler.removeMessages(LOAD_SONG);
                        playbackHandler.sendEmptyMessage(STOP_PLAYBACK);
                        loadSong(song);
                    }
                    break;
                // An arg1 of 1 mutes; any other value unmutes.
                case SET_MUTE:
                    muted = (msg.arg1 == 1);
                    applyVolume();
                    break;
            }
        }

        /**
         * Records the index for the next load and, when a reply messenger is set, sends it as arg1
         * of a message whose what is 0; a failed send is ignored.
         */
        private void notifyLedPosition(int i) {
            currentBeat = i;
            if (replyMessenger != null) {
                Message reply = null;
                try {
                    reply = Message.obtain(null, 0);
                    reply.arg1 = i;
                    replyMessenger.send(reply);
                } catch (Exception e) {}
            }
        }

        /**
         * startPlayback also applies this to each new track, so a mute lasts through a reload.
         */
        private void applyVolume(){
            float volume = muted ? 0 : 1.0f;
            if (track != null) track.setStereoVolume(volume, volume);
        }

        public boolean isPlaying(){
            return track != null
                    && track.getState() == AudioTrack.STATE_INITIALIZED
                    && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }

        /**
         * The old tracker and track are stopped before the new buffer track is swapped in, which
         * then loops all frameCount frames with a loop count of -1, repeating until stopped.
         */
        private void startPlayback(int startPosition) {
            positionTracker.stop();
            if (track != null) {
                writeSilence(2000);
                track.stop();
                track.release();
            }
            track = bufferTrack;
            track.setLoopPoints(0, frameCount, -1);
            applyVolume();
            try {
                track.play();
                // Frames per LED for the tracker: 88208 / 4 = 22052 in the running example.
                positionTracker.start(track, frameCount / numLeds);

                // The ongoing notification shows the tempo and reopens TempoActivity, and
                // startForeground keeps the service in the foreground while playing; any exception
                // in this block is swallowed.
                int pendingRequestCode = 0;
                Intent intent = new Intent(context, TempoActivity.class);

                PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                        pendingRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                Notification notification =
                        new NotificationCompat.Builder(context).setContentTitle("Tempo").setContentText(temp + " bpm")
                                .setSmallIcon(R.drawable.ic_stat_notify).setWhen(System.currentTimeMillis()).setOngoing(true).setContentIntent(resultPendingIntent).build();
                notification.flags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
                startForeground(R.string.app_name, notification);
            } catch (Exception e) {}
            // busy is cleared whether or not play succeeded.
            this.busy = false;
        }

        /**
         * The track is built up to twice; if both attempts fail, busy is cleared and a stop is
         * queued, which also drops pending loads.
         */
        public void prepareAndPlay() {
            busy = true;
            bufferTrack = initTrack();
            if (bufferTrack == null) {
                bufferTrack = initTrack();
                new Exception("initTrack() 2nd attempt, mBufferTrack = " + bufferTrack);
            }
            if (bufferTrack == null) {
                this.busy = false;
                stopPlayback();
            }
            else if (isPlaying()) {
                // While already playing, the start index follows the last reported one and wraps:
                // LED 3 of 4 gives 0.
                startPlayback((currentBeat + 1) % numLeds);
            }
            else {
                startPlayback(0);
            }
        }

        /**
         * Its Handler is created without a looper argument, so polls run on the thread that built
         * the tracker, the main thread, not the playback thread.
         */
        private class PlaybackPositionTracker {
            private long lastPosition = 0;
            private AudioTrack track;
            private boolean running = false;
            private int frames;
            private int lastBeat = -1;
            private int intervalMs = 5;
            private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    long executionTime = System.currentTimeMillis();

                    try {
                        // The head position is an int that wraps, so masking to 32 bits reads it
                        // as unsigned. Modulo frameCount gives the place in the loop, and dividing
                        // by frames gives the LED: with 88208 and 22052, head 120000 gives 31792,
                        // which is LED 1.
                        long mask = 0x00000000ffffffffL;
                        long absolute = track.getPlaybackHeadPosition() & mask;
                        long position = absolute % frameCount;
                        int beat = (int)(position / frames);
                        // A position lower than the last one means the loop wrapped, so a one-LED
                        // bar, whose index never changes, still reports each repeat.
                        if (beat != lastBeat || lastPosition > position) {
                            notifyLedPosition(beat);
                            lastBeat = beat;
                        }
                        lastPosition = position;
                    }
                    catch (Exception e){
                        new Exception("state : " + track.getState() +
                                " playState : " + track.getPlayState() +
                                " numFrames : " + frameCount +
                                " temp : " + temp +
                                " numLeds : " + numLeds +
                                " beatValue : " + beatValue +
                                " beatCode : " + beatCode +
                                " ledDuration : " + ledDuration, e);
                    }
                    finally {
                        // The next poll is timed from this one's start, about 5 ms apart; a run
                        // longer than that gives a negative delay, which posts at once.
                        handler.sendEmptyMessageDelayed(0, intervalMs
                                - (System.currentTimeMillis() - executionTime));
                    }
                }
            };
            /**
             * Starting again stops the running poll first, so only one chain of polls exists.
             */
            void start(AudioTrack track, int frames){
                if (running) stop();
                this.track = track;
                this.frames = frames;
                handler.sendEmptyMessage(0);
                running = true;
            }
            /**
             * lastBeat returns to -1, so the first poll after the next start always reports.
             */
            void stop(){
                if (running) {
                    handler.removeCallbacksAndMessages(null);
                    running = false;
                    lastBeat = -1;
                }
            }
        }
    }

    /**
     * Runs a looper on a new thread, and the constructor blocks until that looper exists, so
     * getLooper never returns null to the constructing caller.
     */
    private static class LooperThread implements Runnable
    {
        LooperThread(String name) {
            new Thread(null, this, name).start();
            // Waits in a loop in case of spurious wakeups; an interrupt is ignored and the wait
            // continues.
            synchronized (lock) {
                while (looper == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {}
                }
            }
        }
        public Looper getLooper() {return looper;}

        public void quitLooper() {
            looper.quitSafely();
        }

        public void run() {
            synchronized (lock) {
                // The looper is prepared and published under the lock, and notifyAll then wakes
                // the waiting constructor.
                Looper.prepare();
                looper = Looper.myLooper();
                lock.notifyAll();
            }
            Looper.loop();
        }

        private final Object lock = new Object();
        private Looper looper;
    }
}
