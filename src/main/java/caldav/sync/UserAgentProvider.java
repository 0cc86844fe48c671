/*
 * Builds the User-Agent header from an optional caller-supplied product, the package name with its
 * versionName, the Android release and the device model. The header is rebuilt on every call.
 */
package caldav.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import common.lib.http.headers.HeaderProvider;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;


/**
 * The User-Agent of the app's requests: the given product (if any), then the app and its version, Android's version and the
 * device model.
 */
public final class UserAgentProvider implements HeaderProvider
{
	private final Context context;


	public UserAgentProvider(Context context)
	{
		this.context = context;
	}


	@Override
	public Header getHeader(String value)
	{
		String app = context.getPackageName();
		try
		{
			String version = context.getPackageManager().getPackageInfo(app, 0).versionName;
			// A null versionName, or a failed lookup, leaves just the package name.
			app += version == null ? "" : "/" + version;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// no version then
		}
		// A null or empty value drops the leading product and its space: value 'x/2', package 'p'
		// and version '3' give 'x/2 p/3 (Android <release>; <model>)'.
		return new BasicHeader("User-Agent", (TextUtils.isEmpty(value) ? "" : value + " ") + app + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
	}
}
