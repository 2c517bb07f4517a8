/*
 * SharedPreferences key names and default values for the volume, ringtone position, vibrate,
 * flashlight and sound settings.
 */
package media.mixer.claptofindphone;

public class StatisPreferences {

	public static String VOLUME="bt";
	public static String RINGTONE="vfd";
	public static int RINGTONE_DEF=0;
	public static String VIBRATE="br";
	public static boolean VIBRATE_DEF=true;
	public static String FLASHLIGHT="ces";
	public static boolean FLASHLIGHT_DEF=true;
	public static String SOUND="nyd";
	public static boolean SOUND_DEF=true;
}
