// Stand-in for Tencent TRTC SDK's TXAudioEffectManager (the SDK's audio engine is native and cannot
// load on the JVM): voice settings are kept as given, and music is a player that reads the file's
// length and runs its position on the main looper's clock, without sound.
package com.tencent.liteav.audio;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class TXAudioEffectManager {

    public enum TXVoiceReverbType {
        TXLiveVoiceReverbType_0, TXLiveVoiceReverbType_1, TXLiveVoiceReverbType_2, TXLiveVoiceReverbType_3,
        TXLiveVoiceReverbType_4, TXLiveVoiceReverbType_5, TXLiveVoiceReverbType_6, TXLiveVoiceReverbType_7
    }

    public enum TXVoiceChangerType {
        TXLiveVoiceChangerType_0, TXLiveVoiceChangerType_1, TXLiveVoiceChangerType_2, TXLiveVoiceChangerType_3,
        TXLiveVoiceChangerType_4, TXLiveVoiceChangerType_5, TXLiveVoiceChangerType_6, TXLiveVoiceChangerType_7,
        TXLiveVoiceChangerType_8, TXLiveVoiceChangerType_9, TXLiveVoiceChangerType_10, TXLiveVoiceChangerType_11
    }

    public static class AudioMusicParam {
        public int id;
        public String path;
        public boolean publish;
        public boolean isShortFile;
        public int loopCount;
        public long startTimeMS;
        /** 0 plays to the file's end. */
        public long endTimeMS;

        public AudioMusicParam(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    public interface TXMusicPlayObserver {
        void onStart(int id, int errCode);

        void onPlayProgress(int id, long curPtsMS, long durationMS);

        void onComplete(int id, int errCode);
    }

    /** How often a playing track moves on and reports its position. */
    static final long PROGRESS_INTERVAL_MS = 200;
    /** onStart's code for a file that can't be opened. */
    static final int ERR_MUSIC_OPEN = -4001;

    public boolean voiceEarMonitor;
    public int voiceEarMonitorVolume;
    public TXVoiceReverbType voiceReverbType;
    public TXVoiceChangerType voiceChangerType;
    public int voiceCaptureVolume;
    public int allMusicVolume = 100;
    public final Map<Integer, Integer> musicPublishVolume = new HashMap<>();
    public final Map<Integer, Integer> musicPlayoutVolume = new HashMap<>();
    public final Map<Integer, Float> musicPitch = new HashMap<>();
    public final Map<Integer, Float> musicSpeedRate = new HashMap<>();

    private final Map<Integer, TXMusicPlayObserver> mObservers = new HashMap<>();
    private final Map<Integer, Track> mTracks = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void enableVoiceEarMonitor(boolean enable) {
        voiceEarMonitor = enable;
    }

    public void setVoiceEarMonitorVolume(int volume) {
        voiceEarMonitorVolume = volume;
    }

    public void setVoiceReverbType(TXVoiceReverbType type) {
        voiceReverbType = type;
    }

    public void setVoiceChangerType(TXVoiceChangerType type) {
        voiceChangerType = type;
    }

    public void setVoiceCaptureVolume(int volume) {
        voiceCaptureVolume = volume;
    }

    public void setMusicObserver(int id, TXMusicPlayObserver observer) {
        if (observer == null) {
            mObservers.remove(id);
        } else {
            mObservers.put(id, observer);
        }
    }

    public void startPlayMusic(AudioMusicParam param) {
        stopPlayMusic(param.id);
        long duration = getMusicDurationInMS(param.path);
        TXMusicPlayObserver observer = mObservers.get(param.id);
        if (duration < 0) {
            if (observer != null) observer.onStart(param.id, ERR_MUSIC_OPEN);
            return;
        }
        Track track = new Track(param, duration);
        mTracks.put(param.id, track);
        if (observer != null) observer.onStart(param.id, 0);
        mHandler.postDelayed(track, PROGRESS_INTERVAL_MS);
    }

    public void stopPlayMusic(int id) {
        Track track = mTracks.remove(id);
        if (track != null) mHandler.removeCallbacks(track);
    }

    public void pausePlayMusic(int id) {
        Track track = mTracks.get(id);
        if (track != null) mHandler.removeCallbacks(track);
    }

    public void resumePlayMusic(int id) {
        Track track = mTracks.get(id);
        if (track != null && !mHandler.hasCallbacks(track)) mHandler.postDelayed(track, PROGRESS_INTERVAL_MS);
    }

    public void setMusicPublishVolume(int id, int volume) {
        musicPublishVolume.put(id, volume);
    }

    public void setMusicPlayoutVolume(int id, int volume) {
        musicPlayoutVolume.put(id, volume);
    }

    public void setAllMusicVolume(int volume) {
        allMusicVolume = volume;
    }

    public void setMusicPitch(int id, float pitch) {
        musicPitch.put(id, pitch);
    }

    public void setMusicSpeedRate(int id, float speedRate) {
        musicSpeedRate.put(id, speedRate);
    }

    public long getMusicCurrentPosInMS(int id) {
        Track track = mTracks.get(id);
        return track == null ? -1 : track.pos;
    }

    public void seekMusicToPosInMS(int id, int pts) {
        Track track = mTracks.get(id);
        if (track != null) track.pos = pts;
    }

    /** The file's length in ms, or -1 when it can't be read as audio. */
    public long getMusicDurationInMS(String path) {
        // Only formats that javax.sound.sampled reads, on a plain JVM WAV, AIFF and AU but not MP3
        // or AAC, give a length here, so other files get -1 and startPlayMusic reports
        // ERR_MUSIC_OPEN, while the TRTC SDK plays MP3 and AAC.
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(path));
            float frameRate = format.getFormat().getFrameRate();
            if (format.getFrameLength() < 0 || frameRate <= 0) return -1;
            return (long) (format.getFrameLength() * 1000L / frameRate);
        } catch (Exception e) {
            return -1;
        }
    }

    private class Track implements Runnable {
        final AudioMusicParam param;
        final long duration;
        final long end;
        int loopsLeft;
        long pos;

        Track(AudioMusicParam param, long duration) {
            this.param = param;
            this.duration = duration;
            this.end = param.endTimeMS > 0 ? Math.min(param.endTimeMS, duration) : duration;
            this.loopsLeft = param.loopCount;
            this.pos = param.startTimeMS;
        }

        @Override
        public void run() {
            Float rate = musicSpeedRate.get(param.id);
            pos += (long) (PROGRESS_INTERVAL_MS * (rate == null ? 1f : rate));
            if (pos >= end && loopsLeft > 0) {
                loopsLeft--;
                pos = param.startTimeMS;
            }
            boolean done = pos >= end;
            if (done) {
                pos = end;
                mTracks.remove(param.id);
            } else {
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
            TXMusicPlayObserver observer = mObservers.get(param.id);
            if (observer == null) return;
            observer.onPlayProgress(param.id, pos, duration);
            if (done) observer.onComplete(param.id, 0);
        }
    }
}
