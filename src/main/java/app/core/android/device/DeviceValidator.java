/*
 * Decides from the build fingerprint alone whether the app runs on a device build that identifies
 * itself; a static check that keeps no state.
 */
package app.core.android.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;


/**
 * Tells whether the app runs on a real, identifiable device build.
 */
public final class DeviceValidator
{
	/**
	 * A device is valid when its build names itself: a build fingerprint that is neither empty nor {@link Build#UNKNOWN}.
	 */
	public static boolean isValidDevice(Context context)
	{
		return !TextUtils.isEmpty(Build.FINGERPRINT) && !Build.UNKNOWN.equals(Build.FINGERPRINT);
	}
}
