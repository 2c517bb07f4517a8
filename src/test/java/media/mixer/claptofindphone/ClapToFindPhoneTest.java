/*
 * Runs the Starter screen and DetectingService under Robolectric; the two are joined only through
 * the app's shared preferences and the intents Starter sends. Shadows stand in for the device: a
 * content provider supplies two ringtones, the microphone plays a generated sound of loud bursts,
 * and withFlash adds a camera with a torch. Screen tests check shown text, stored values and
 * started services. Service tests let the service's real worker thread read the sound, then idle
 * the main looper until the posted alert has run.
 */
package media.mixer.claptofindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClapToFindPhoneTest {

    /** The device's ringtones: two on internal storage, as RingtoneManager queries them. */
    public static class Ringtones extends ContentProvider {
        /**
         * RingtoneManager appends each row's _id to its uri column, so the ringtone at position 1
         * plays INTERNAL/2.
         */
        static final Uri INTERNAL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
            // Other queries get an empty cursor, so the device has exactly these two ringtones and
            // Starter's spinner counts 2.
            if (uri.equals(INTERNAL)) {
                cursor.addRow(new Object[]{1, "Bell", INTERNAL, "bell"});
                cursor.addRow(new Object[]{2, "Chime", INTERNAL, "chime"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    private final CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The create listener adds every MediaPlayer here, which is how tests reach the service's
     * private player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Starter starter;
    private ServiceController<DetectingService> service;
    /**
     * Sample position in the generated sound; volatile because the service's worker thread
     * advances it while the test thread reads it.
     */
    private volatile int next;

    @Before
    public void setUp() {
        // Registered under MediaStore's authority so that RingtoneManager's queries reach
        // Ringtones.
        Robolectric.setupContentProvider(Ringtones.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source gets a 1000 ms duration and no preparation delay, so prepare and start
        // succeed at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        if (service != null) {
            // onDestroy runs stopListening, which ends the worker thread's loop.
            service.destroy();
        }
        // Without this, the next test's recorder would read this test's sound.
        ShadowAudioRecord.clearSource();
    }

    private void withFlash() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", flash);
        // Gives camera 0 a known off state before the service can change it.
        cameras.setTorchMode("0", false);
    }

    private void open() {
        starter = Robolectric.buildActivity(Starter.class).setup().get();
    }

    private <T extends View> T view(int id) {
        return starter.findViewById(id);
    }

    /**
     * Checks the on/off label, the resource that the open button's background came from, and the
     * sensitivity text.
     */
    private void assertShows(String state, int drawable, String claps) {
        assertEquals(state, ((TextView) view(R.id.tvonoff)).getText().toString());
        assertEquals(drawable, shadowOf(view(R.id.open).getBackground()).getCreatedFromResId());
        assertEquals(claps, ((TextView) view(R.id.clapsinfo)).getText().toString());
    }

    @Test
    public void opensWithDefaults() {
        open();
        assertShows("Off", R.drawable.clapoff, "Very sensitive");
        assertTrue(((CheckBox) view(R.id.radioButton1)).isChecked());
        // This test calls no withFlash and expects the torch box to be invisible.
        assertEquals(View.INVISIBLE, view(R.id.radioButton3).getVisibility());
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, ((ProgressBar) view(R.id.ujy)).getMax());
        assertEquals(max, ((ProgressBar) view(R.id.ujy)).getProgress());
        assertEquals(2, ((Spinner) view(R.id.esf)).getCount());
        // Claps progress is the stored count minus one: 0 for 1 clap here, 1 for 2 claps below,
        // and setting 2 stores 3.
        assertEquals(0, ((ProgressBar) view(R.id.claps)).getProgress());
    }

    @Test
    public void opensWithStoredSettings() throws Exception {
        // commit writes synchronously, so the values are in place before open reads them.
        prefs.edit().putBoolean("running", true).putBoolean(StatisPreferences.SOUND, false)
                .putBoolean(StatisPreferences.FLASHLIGHT, false).putInt(StatisPreferences.VOLUME, 3)
                .putInt(StatisPreferences.RINGTONE, 1).putInt("claps", 2).commit();
        withFlash();
        open();
        assertShows("On", R.drawable.clapon, "Medium sensitive");
        assertFalse(((CheckBox) view(R.id.radioButton1)).isChecked());
        // Sound stored as off at opening leaves the ringtone spinner GONE, while switching sound
        // off later makes it INVISIBLE.
        assertEquals(View.GONE, view(R.id.esf).getVisibility());
        assertFalse(((CheckBox) view(R.id.radioButton3)).isChecked());
        assertEquals(3, ((ProgressBar) view(R.id.ujy)).getProgress());
        assertEquals(1, ((Spinner) view(R.id.esf)).getSelectedItemPosition());
        assertEquals(1, ((ProgressBar) view(R.id.claps)).getProgress());
    }

    @Test
    public void openTapTurnsDetectionOnThenOff() {
        open();
        view(R.id.open).performClick();
        assertShows("On", R.drawable.clapon, "Very sensitive");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DetectingService.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getStringExtra("action"));

        // Robolectric only records Starter's startService, so the service never posts its own
        // notification; the test posts one with id 5 to check that turning off cancels it.
        notifications.notify(5, new Notification.Builder(app).setSmallIcon(R.drawable.clapon).build());
        view(R.id.open).performClick();
        assertShows("Off", R.drawable.clapoff, "Very sensitive");
        assertEquals("stop", shadowOf(app).getNextStartedService().getStringExtra("action"));
        // Turning detection off both sends "stop" and stops the service.
        assertEquals(DetectingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(5));
    }

    @Test
    public void controlsStoreTheirValues() throws Exception {
        withFlash();
        open();
        // Each click toggles one box; the asserts below expect all three settings to end up stored
        // as off.
        view(R.id.radioButton1).performClick();
        view(R.id.radioButton2).performClick();
        view(R.id.radioButton3).performClick();
        ((ProgressBar) view(R.id.ujy)).setProgress(4);
        ((Spinner) view(R.id.esf)).setSelection(1);
        // Spinner reports a new selection through a posted callback, so the main looper must run
        // before the ringtone is stored.
        shadowOf(Looper.getMainLooper()).idle();
        ((ProgressBar) view(R.id.claps)).setProgress(2);
        for (int id : new int[]{R.id.ntd, R.id.bvrs, R.id.esf, R.id.ujy}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        assertFalse(prefs.getBoolean(StatisPreferences.SOUND, true));
        assertFalse(prefs.getBoolean(StatisPreferences.VIBRATE, true));
        assertFalse(prefs.getBoolean(StatisPreferences.FLASHLIGHT, true));
        assertEquals(4, prefs.getInt(StatisPreferences.VOLUME, -1));
        assertEquals(1, prefs.getInt(StatisPreferences.RINGTONE, -1));
        assertEquals(3, prefs.getInt("claps", -1));
        assertShows("Off", R.drawable.clapoff, "Not sensitive");
    }

    @Test
    public void headersFoldTheirGroups() {
        open();
        view(R.id.list1).performClick();
        assertEquals(View.VISIBLE, view(R.id.list1below).getVisibility());
        // After list1 is clicked again and list2 is clicked, only the second group is open.
        view(R.id.list1).performClick();
        view(R.id.list2).performClick();
        assertEquals(View.GONE, view(R.id.list1below).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.list2below).getVisibility());
    }

    @Test
    public void backImageAndBackKeyFinishAndInterstitialsShow() {
        open();
        view(R.id.ivback).performClick();
        assertTrue(starter.isFinishing());
        open();
        // The stub logs one line per shown interstitial, so these counts tally shows across both
        // activities; the back key adds exactly one.
        assertEquals(2, ShadowLog.getLogsForTag("InterstitialAd").size());
        starter.onBackPressed();
        assertTrue(starter.isFinishing());
        assertEquals(3, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    /** Starts the service as Starter does; the microphone hears claps at the given tenths of a second. */
    private void startHearing(int... tenths) {
        // Half a second of silence follows the last clap: for a clap at 0.3 s the sound is (3 + 5)
        // × 4410 = 35280 samples.
        short[] sound = new short[4410 * (tenths[tenths.length - 1] + 5)];
        for (int i = 0; i < 200 * tenths.length; i++) {
            // Each clap is 200 alternating samples of ±30000, above CLAP_LEVEL in size and far
            // shorter than CLAP_GAP, so it counts once; i / 200 picks the clap and i % 200 the
            // sample within it.
            sound[4410 * tenths[i / 200] + i % 200] = (short) (i % 2 == 0 ? 30000 : -30000);
        }
        // Robolectric asks for a source at each read: the position is kept in the test.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, next++) {
                    // Past the end the microphone hears silence, and every read returns the full
                    // size, so reads never fail.
                    data[offset + i] = next < sound.length ? sound[next] : 0;
                }
                return size;
            }
        });
        Intent start = new Intent(app, DetectingService.class).putExtra("action", "start");
        // startCommand runs onStartCommand on the calling thread, which starts the service's
        // worker thread.
        service = Robolectric.buildService(DetectingService.class, start).create().startCommand(0, 1);
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to about 5 s, idling the main looper each time so that an alert posted by
        // the worker thread runs; a timeout returns quietly and the next assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void oneClapRingsVibratesAndLightsUntilStop() throws Exception {
        // Position 1 selects the second ringtone, Chime, whose row has _id 2.
        prefs.edit().putInt(StatisPreferences.RINGTONE, 1).putInt(StatisPreferences.VOLUME, 4).commit();
        withFlash();
        startHearing(3);
        assertNotNull(shadowOf(notifications).getNotification(5));
        // The torch comes last in alert, and alert runs as one main-looper task, so once the torch
        // is on, the sound and vibration are already set.
        runUntil(() -> shadowOf(cameras).getTorchMode("0"));
        assertTrue(vibrating());
        assertEquals(4, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(player).getTheAudioStreamType());
        assertEquals(Ringtones.INTERNAL + "/2", shadowOf(player).getSourceUri().toString());

        // The same service instance receives "stop" with start id 2, and stopListening runs before
        // startCommand returns.
        service.withIntent(new Intent(app, DetectingService.class).putExtra("action", "stop")).startCommand(0, 2);
        assertFalse(vibrating());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(shadowOf(notifications).getNotification(5));
    }

    @Test
    public void twoClapsMustComeWithinASecondAndOnlyWhatIsOnAlerts() throws Exception {
        // With sound and vibration off, only the torch is left to signal the alert.
        prefs.edit().putInt("claps", 2).putBoolean(StatisPreferences.SOUND, false)
                .putBoolean(StatisPreferences.VIBRATE, false).commit();
        withFlash();
        // The 0.3 s clap ends at sample 13429; the 1.6 s clap starts at 70560, which is 57131
        // later and over 44100, so counting restarts. The 1.9 s clap at 83790 is 13031 after 70759
        // and makes 2.
        startHearing(3, 16, 19);
        runUntil(() -> shadowOf(cameras).getTorchMode("0"));
        // runUntil does not fail on timeout, so the torch is checked again here.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // The clap at 1.6 s came too late for the one at 0.3 s: only the one at 1.9 s completes the pair.
        assertTrue(next > 19 * 4410);
        assertFalse(vibrating());
        assertTrue(players.isEmpty());
    }
}
