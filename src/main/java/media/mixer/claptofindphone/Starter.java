/*
 * Settings screen for the clap-detection feature. onCreate binds the views, loads each stored
 * choice from a private SharedPreferences file into its control, and then attaches listeners that
 * write every later change straight back with commit. The on/off button flips the "running" flag
 * and starts or stops DetectingService through an "action" extra. refreshInfoOnOff redraws the
 * status icon and text from that flag after each toggle and on each resume. Most keys come from
 * StatisPreferences, while "running" and "claps" are literal strings. An interstitial ad starts
 * loading at creation and is shown from its load callback.
 */
package media.mixer.claptofindphone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;
import java.util.List;

import media.mixer.claptofindphone.adsplashexit.activity.BaseActivity;

public class Starter extends BaseActivity implements InterstitialAdListener {

    public static final String STARTAPP = "YOUR_STARTAPP_APP_ID";

    public static final String POLICY = "http://text-share.com/view/00000000";

    private Context context = this;
    private boolean fiveSecLeft = false;
    /**
     * Whether list1below is expanded; it starts false and List1ClickListener flips it on each tap.
     */
    private boolean list1showed = false;
    private boolean list2showed = false;
    private Spinner ringtone;
    /**
     * Parallel lists filled by loadRingtones: index i of ringtonesNames is the title shown in the
     * spinner, and index i of ringtonesUri is the matching content URI.
     */
    private List<String> ringtonesNames = new ArrayList<String>();
    private List<Uri> ringtonesUri = new ArrayList<Uri>();
    private SeekBar volume;
    private IndicatorSeekBar claps;
    private TextView clapsinfo;
    private TextView soundLabel;
    private TextView soundCaption;
    private ImageView open;
    private ImageView ivback;
    TextView statusText;
    private LinearLayout list1;
    private LinearLayout list2;
    private LinearLayout list1below;
    private LinearLayout list2below;
    private CheckBox soundCheckBox;
    private CheckBox vibrateCheckBox;
    private CheckBox flashlightCheckBox;
    private SharedPreferences prefs;
    private boolean shouldShowStartappSplash = true;

    private boolean showingHouseAds = false;


    /**
     * Passes "start" in the "action" extra; the stop path in OpenClickListener sends the same
     * extra with "stop".
     */
    private void openService() {

        Intent startServiceIntent = new Intent(getApplicationContext(), DetectingService.class);
        startServiceIntent.putExtra("action", "start");
        startService(startServiceIntent);
    }

    /**
     * Reads "running" with a default of false, so a fresh install shows Off, and sets the icon and
     * label to match; setBackground needs API 16, hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void refreshInfoOnOff() {
        if (prefs.getBoolean("running", false)) {
            open.setBackground(getResources().getDrawable(R.drawable.clapon));
            statusText.setText("On");
        } else {
            open.setBackground(getResources().getDrawable(R.drawable.clapoff));
            statusText.setText("Off");
        }
    }

    /**
     * Each tap flips list1showed and shows or hides list1below; GONE removes the section from the
     * layout instead of leaving a blank space.
     */
    class List1ClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            list1showed = !list1showed;
            list1below.setVisibility(list1showed ? View.VISIBLE : View.GONE);
        }
    }

    class List2ClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            list2showed = !list2showed;
            list2below.setVisibility(list2showed ? View.VISIBLE : View.GONE);
        }
    }

    class RingtoneSelectListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            // Stores the list position, not the URI. It only stays meaningful while
            // loadRingtones lists ringtones in the same order.
            prefs.edit().putInt(StatisPreferences.RINGTONE, pos).commit();

        }

        /**
         * Falls back to the first ringtone, stored as position 0.
         */
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            ringtone.setSelection(0);
            prefs.edit().putInt(StatisPreferences.RINGTONE, 0).commit();

        }

    }

    /**
     * Every progress change is stored, including changes not made by the user, as a step from 0 to
     * the music-stream maximum set in onCreate.
     */
    class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            prefs.edit().putInt(StatisPreferences.VOLUME, progress).commit();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class OpenClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Writes the inverted flag first; commit finishes before it returns, so the reads
            // below see the new value.
            prefs.edit().putBoolean("running", !prefs.getBoolean("running", false)).commit();
            Log.v("AAA", "ssA" + prefs.getBoolean("running", false));
            if (prefs.getBoolean("running", false)) {
                openService();
            } else {

                Intent serviceIntent = new Intent(getApplicationContext(),
                        DetectingService.class);
                serviceIntent.putExtra("action", "stop");
                startService(serviceIntent);
                stopService(serviceIntent);
                try {
                    // Cancels the notification with id 5; any exception is swallowed so that
                    // refreshInfoOnOff below still runs.
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(5);
                } catch (Exception e) {

                }
            }
            refreshInfoOnOff();
        }
    }

    /**
     * When unchecked, the label, caption, ringtone spinner and volume bar become INVISIBLE and
     * keep their space, while updateSoundInfo uses GONE at startup.
     */
    class SoundCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            prefs.edit().putBoolean(StatisPreferences.SOUND, isChecked).commit();
            int state = View.VISIBLE;
            if (isChecked) {
                state = View.VISIBLE;
                soundLabel.setVisibility(state);
            } else {
                state = View.INVISIBLE;
                soundLabel.setVisibility(state);
            }
            soundCaption.setVisibility(state);
            ringtone.setVisibility(state);
            volume.setVisibility(state);

        }
    }

    class VibrateCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            prefs.edit().putBoolean(StatisPreferences.VIBRATE, isChecked).commit();


        }
    }

    class FlashlightCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            prefs.edit().putBoolean(StatisPreferences.FLASHLIGHT, isChecked).commit();


        }
    }

    Bundle savedState;

    private InterstitialAd interstitialAd;

    /**
     * Creates an interstitial with this activity as its listener and starts loading it; onAdLoaded
     * shows it as soon as loading completes.
     */
    private void showFbFullAd() {
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_inter));
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();

    }

    private LinearLayout adView;
    private LinearLayout nativeAdContainer;

    @Override
    @SuppressLint("WrongConstant")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        // Every setting on this screen lives in a private preferences file named after the
        // package.
        prefs = getSharedPreferences(
                getPackageName(), Context.MODE_PRIVATE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.starter);

        showFbFullAd();

        initFBInterstitial();
        loadFBInterstitial();

        ivback = findViewById(R.id.ivback);
        ivback.setOnClickListener(new BackClickListener());
        soundCaption = findViewById(R.id.bvrs);
        soundLabel = findViewById(R.id.ntd);
        clapsinfo = findViewById(R.id.clapsinfo);
        volume = findViewById(R.id.ujy);
        ringtone = findViewById(R.id.esf);
        claps = findViewById(R.id.claps);
        list1 = findViewById(R.id.list1);
        list1below = findViewById(R.id.list1below);
        list1.setOnClickListener(new List1ClickListener());
        list2below=findViewById(R.id.list2below);
        list2 = findViewById(R.id.list2);
        list2.setOnClickListener(new List2ClickListener());
        open = findViewById(R.id.open);
        statusText = findViewById(R.id.tvonoff);
        soundCheckBox = findViewById(R.id.radioButton1);
        vibrateCheckBox = findViewById(R.id.radioButton2);
        flashlightCheckBox = findViewById(R.id.radioButton3);
        open.setOnClickListener(new OpenClickListener());
        // Runs before soundCheckBox gets its listener, so setChecked here does not write the value
        // straight back. vibrateCheckBox and flashlightCheckBox below follow the same order.
        updateSoundInfo();
        soundCheckBox.setOnCheckedChangeListener(new SoundCheckListener());

        boolean vibrate = prefs.getBoolean(
                StatisPreferences.VIBRATE, StatisPreferences.VIBRATE_DEF);
        if (vibrate) {
            vibrateCheckBox.setChecked(true);
        } else {
            vibrateCheckBox.setChecked(false);
        }
        vibrateCheckBox.setOnCheckedChangeListener(new VibrateCheckListener());

        // On devices without a camera flash, the checkbox is hidden and gets no listener, so this
        // screen never changes FLASHLIGHT there.
        boolean hasFlash = this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        if (hasFlash) {
            boolean flash = prefs.getBoolean(
                    StatisPreferences.FLASHLIGHT, StatisPreferences.FLASHLIGHT_DEF);
            if (flash) {
                flashlightCheckBox.setChecked(true);
            } else {
                flashlightCheckBox.setChecked(false);
            }
            flashlightCheckBox.setOnCheckedChangeListener(new FlashlightCheckListener());
        } else {
            flashlightCheckBox.setVisibility(View.INVISIBLE);
        }

        // The bar's range is the music stream's step count, and its default progress is that
        // maximum, for example 15 on a device whose music stream has 15 steps.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume.setMax(maxVolume);
        volume.setProgress(prefs.getInt(StatisPreferences.VOLUME,
                maxVolume));
        volume.setOnSeekBarChangeListener(new VolumeChangeListener());

        // Fills ringtonesNames before the adapter below wraps that same list.
        loadRingtones();
        ArrayAdapter<String> radapter = new ArrayAdapter<String>(this, R.layout.txtview, ringtonesNames);

        ringtone.setAdapter(radapter);
        // Restores the saved position, which defaults to the first ringtone.
        ringtone.setSelection(prefs.getInt(
                StatisPreferences.RINGTONE, StatisPreferences.RINGTONE_DEF));
        ringtone.setOnItemSelectedListener(new RingtoneSelectListener());

        // Sensitivity is stored as 1 to 3, but the bar is 0-based, so a stored 2 shows as progress
        // 1; any other stored value leaves clapsinfo's text unchanged.
        int clap = prefs.getInt("claps", 1);

        claps.setProgress(clap - 1);
        if (clap == 1) {
            clapsinfo.setText("Very sensitive");
        } else if (clap == 2) {
            clapsinfo.setText("Medium sensitive");
        } else if (clap == 3) {
            clapsinfo.setText("Not sensitive");
        }
        claps.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
                // Turns the 0-based bar position back into the stored 1-based value; for example,
                // progress 2 becomes 3, shown as "Not sensitive".
                int i = progress + 1;
                prefs.edit().putInt("claps", i).commit();

                if (i == 1) {
                    clapsinfo.setText("Very sensitive");
                } else if (i == 2) {
                    clapsinfo.setText("Medium sensitive");
                } else if (i == 3) {
                    clapsinfo.setText("Not sensitive");
                }

            }

            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the interstitial created by showFbFullAd.
        interstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish does not return early, so the call below still runs.
        finish();
        showFBInterstitial();

    }

    /**
     * Applies the stored SOUND value to the checkbox and to the visibility of the four sound
     * controls, using GONE when off; onCreate calls it before SoundCheckListener is attached.
     */
    @SuppressLint("WrongConstant")
    private void updateSoundInfo() {
        boolean sound = prefs.getBoolean(
                StatisPreferences.SOUND, StatisPreferences.SOUND_DEF);
        int state;
        if (sound) {
            soundCheckBox.setChecked(true);
            state = View.VISIBLE;
            soundLabel.setVisibility(state);
        } else {
            soundCheckBox.setChecked(false);
            state = View.GONE;
            soundLabel.setVisibility(state);
        }
        soundCaption.setVisibility(state);
        ringtone.setVisibility(state);
        volume.setVisibility(state);
    }

    /**
     * Walks the system ringtone cursor and appends each title and content URI to the parallel
     * lists; the lists are not cleared first, so each call adds every ringtone again.
     */
    public void loadRingtones() {

        RingtoneManager manager = new RingtoneManager(this);
        manager.setType(RingtoneManager.TYPE_RINGTONE);

        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // Content URI of the ringtone is the base URI followed by its id
            Uri ringtoneURI = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            ringtonesUri.add(ringtoneURI);
            ringtonesNames.add(notificationTitle);
        }

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

    }

    /**
     * Load errors are ignored, and the screen works the same without the ad.
     */
    @Override
    public void onError(Ad ad, AdError adError) {

    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Shows the ad only if the field still holds an interstitial and that ad reports it has
        // loaded.
        if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
            return;
        }
        interstitialAd.show();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    protected void onResume() {
        try {
            // Redraws the on/off state from the current "running" flag each time the screen
            // returns; any exception is caught so that super.onResume still runs.
            refreshInfoOnOff();
        } catch (Exception e) {

        }
        super.onResume();
    }

}
