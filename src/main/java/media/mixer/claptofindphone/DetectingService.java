/*
 * Turns start and stop commands into a background microphone loop and a main-thread alert.
 * startListening sets the volatile listening flag and starts a worker thread that counts loud
 * bursts by sample position; when the stored count is reached, the thread posts alert to the main
 * looper. alert starts the player, the vibration and the torch, and records player and torchOn so
 * that stopListening, run by "stop" or onDestroy, can undo exactly what was started. Clearing
 * listening also ends the worker loop and makes a late alert do nothing.
 */
package media.mixer.claptofindphone;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

/**
 * Listens for claps while Starter has detection on ("action" extra "start" or "stop"). At the
 * stored number of claps it rings, vibrates and lights the torch as set, until "stop".
 */
public class DetectingService extends Service {

    /**
     * Positions below count samples, so at 44100 per second CLAP_GAP is 4410 samples (0.1 s) and
     * CLAPS_APART is 44100 samples (1 s).
     */
    private static final int SAMPLE_RATE = 44100;
    // A sample this loud is part of a clap; a clap ends after 0.1 s below it.
    private static final int CLAP_LEVEL = 20000;
    private static final int CLAP_GAP = SAMPLE_RATE / 10;
    // Claps count together while each starts within a second after the one before ended.
    private static final int CLAPS_APART = SAMPLE_RATE;

    private SharedPreferences prefs;
    /**
     * Volatile because the worker thread polls it in its read loop while the main thread clears it
     * in stopListening.
     */
    private volatile boolean listening = false;
    private MediaPlayer player;
    /**
     * Records whether torch(true) found a flash, so stopListening only switches the torch off when
     * this service switched it on.
     */
    private boolean torchOn = false;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getStringExtra("action");
        if ("start".equals(action)) {
            startListening();
        } else if ("stop".equals(action)) {
            stopListening();
        }
        // If the process is killed, the system restarts the service with the last intent again, so
        // a pending "start" resumes listening.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startListening() {
        if (listening) {
            return;
        }
        listening = true;
        // Starter cancels this notification, id 5, when detection is turned off.
        startForeground(5, new Notification.Builder(this).setSmallIcon(R.drawable.clapon)
                .setContentTitle(getString(R.string.app_name)).setContentText("Listening for claps").build());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The clap count is read once here, so a changed setting applies from the next
                // start; it is 1 when none is stored.
                listen(prefs.getInt("claps", 1));
            }
        }).start();
    }

    /** Reads the microphone until the claps are heard or listening stops, then alerts. */
    private void listen(int claps) {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // getMinBufferSize gives bytes, and each 16-bit sample takes two.
        short[] buffer = new short[size / 2];
        // Counts samples across all reads, so gaps are measured even when a clap spans two
        // buffers.
        long position = 0;
        // Starts further than CLAPS_APART before sample 0, so the first loud sample always counts
        // as clap 1: at position 0 the distance is 44101.
        long lastLoud = -CLAPS_APART - 1;
        int heard = 0;
        recorder.startRecording();
        while (listening && heard < claps) {
            int read = recorder.read(buffer, 0, buffer.length);
            // A negative read is an error code; the loop ends, and with too few claps no alert
            // follows.
            if (read < 0) {
                break;
            }
            for (int i = 0; i < read && heard < claps; i++, position++) {
                if (Math.abs(buffer[i]) >= CLAP_LEVEL) {
                    // A loud sample under CLAP_GAP after the last one only extends the current
                    // clap, through lastLoud below.
                    if (position - lastLoud >= CLAP_GAP) {
                        // Example: if a clap ends at sample 13429 and the next loud sample is at
                        // 70560, they are 57131 apart, which is over 44100, so counting restarts
                        // at 1.
                        heard = position - lastLoud <= CLAPS_APART ? heard + 1 : 1;
                    }
                    lastLoud = position;
                }
            }
        }
        recorder.stop();
        recorder.release();
        if (heard == claps) {
            // Posting puts alert on the main thread, where stopListening also runs, so player and
            // torchOn are only touched there.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    alert();
                }
            });
        }
    }

    private void alert() {
        // A "stop" can arrive after the last clap but before this post runs; then nothing is
        // started.
        if (!listening) {
            return;
        }
        if (prefs.getBoolean(StatisPreferences.SOUND, StatisPreferences.SOUND_DEF)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prefs.getInt(StatisPreferences.VOLUME,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
            // The same ringtone list as Starter's spinner, at the position it stored.
            RingtoneManager manager = new RingtoneManager(this);
            manager.setType(RingtoneManager.TYPE_RINGTONE);
            // getRingtoneUri looks up the stored position in the cursor that this call opens, so
            // it must come first; position 1 is the second ringtone.
            manager.getCursor();
            Uri uri = manager.getRingtoneUri(prefs.getInt(StatisPreferences.RINGTONE, StatisPreferences.RINGTONE_DEF));
            player = new MediaPlayer();
            try {
                player.setDataSource(this, uri);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception e) {
                Log.e("DetectingService", "cannot play " + uri, e);
            }
        }
        // Pattern 0, 1000, 500 with repeat index 0 means: vibrate 1 s, pause 0.5 s, and repeat
        // until stopListening cancels it.
        if (prefs.getBoolean(StatisPreferences.VIBRATE, StatisPreferences.VIBRATE_DEF)) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 1000, 500}, 0);
        }
        // setTorchMode needs API level 23 (M), so older devices skip the torch.
        if (prefs.getBoolean(StatisPreferences.FLASHLIGHT, StatisPreferences.FLASHLIGHT_DEF)
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            torch(true);
        }
    }

    /** Turns the torch of the first camera with a flash on or off. */
    private void torch(boolean on) {
        CameraManager cameras = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameras.getCameraIdList()) {
                if (Boolean.TRUE.equals(cameras.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameras.setTorchMode(id, on);
                    torchOn = on;
                    return;
                }
            }
        } catch (CameraAccessException e) {
            Log.e("DetectingService", "no torch", e);
        }
    }

    /** Stops listening and ends the alert: sound, vibration and torch. */
    private void stopListening() {
        listening = false;
        if (player != null) {
            player.release();
            player = null;
        }
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        if (torchOn) {
            torch(false);
        }
        // Passing true also removes the notification with id 5.
        stopForeground(true);
    }
}
