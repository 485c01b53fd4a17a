/*
 * Shared names used across the app: the private preferences file and the keys stored in it, the
 * server base path, and the log tag.
 */
package co.il.welsaro.kidincar;

public class Constants {
	public final static String PREFERENCES_KEY = "KinInCarData";
	
	public final static String KEY_IS_IN_CAR = "IN_CAR";
	public final static String MANUALLY_LAUNCH_POWER_CONNECTION_RECEIVER = "MANUALLY_LAUNCH_POWER_CONNECTION_RECEIVER";
	public final static String KEY_CONTACT_NAME = "CONTACT_NAME";
	public final static String KEY_CONTACT_PHONE = "CONTACT_PHONE";
	public final static String KEY_BLUETOOTH_DEVICE = "BLUETOOTH_DEVICE";
	

	/**
	 * Not final, so it can be changed at run time; Common appends endpoint names directly, so the
	 * value must end with "/".
	 */
	public static String SERVER_URL = "http://www.appmaker.example/app/";
	public static final String LCAT = "BabyInCar";
}
