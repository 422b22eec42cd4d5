/*
 * Static helpers for an Android client. Several methods read and write typed values in one private
 * SharedPreferences file named "ZhaoYouDian", and the account-prefixed key builders let per-user
 * values share that file. getCommonParam and getCommonParamForLogin build a request query string
 * from screen size, device model, version name and channel; getApkVersionName and getChannelID
 * split the two out of the package versionName. Other groups decode gzip bytes, split URLs, cache
 * thumbnails under a fixed app-data folder and read them back, downsample images in two passes,
 * format distances, validate phone and email text, and launch dial, map, install and uninstall
 * intents. The only shared mutable state is the static Toast that both showToast overloads reuse.
 */
package com.ixlevel.zhaoyoudian.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixlevel.zhaoyoudian.R;
import com.ixlevel.zhaoyoudian.bucks.UpdaterSvc;
import com.ixlevel.zhaoyoudian.control.Person;
import com.ixlevel.zhaoyoudian.ui.StoreMapActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.ByteArrayBuffer;

public class Util {
	private static final MyLogger logger = MyLogger.getLogger("Util");

	/**
	 * Writes with commit, which blocks until the value is stored. loadPre reads the key back with
	 * a default of false. loadBoolean reads the same file with a default of true, so a key that
	 * was never saved answers differently depending on which reader is called.
	 */
	public static void savePre(Context ctx, String name, boolean value) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	public static boolean loadPre(Context ctx, String name) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		return sp.getBoolean(name, false);
	}

	public static void saveString(Context ctx, String name, String value) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Returns null when the key was never saved. getCommonParam then concatenates that null, so
	 * the query carries ssid=null.
	 */
	public static String loadString(Context ctx, String key) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	public static void saveInt(Context ctx, String name, int value) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putInt(name, value);
		editor.commit();
	}

	/**
	 * A key that was never saved reads as 0.
	 */
	public static int loadInt(Context ctx, String name) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		return sp.getInt(name, 0);
	}

	public static boolean loadBoolean(Context ctx, String name) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		return sp.getBoolean(name, true);
	}

	public static void saveBoolean(Context ctx, String name, boolean value) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	/**
	 * The key is prefixed with the current account, so each user's last message id is stored
	 * separately in the shared preferences file. The prefix is read at call time; a null mAcount
	 * gives the key null_lastmsgid.
	 */
	public static String getLastMsgKey() {
		return Person.getPersonInstance().mAcount + "_" + "lastmsgid";
	}

	public static String getUnreadMsgKey() {
		return Person.getPersonInstance().mAcount + "_"
				+ "unreadmsgcount";
	}

	public static String getLocalProtraitKey() {
		return Person.getPersonInstance().mAcount + "_"
				+ "localportrait";
	}

	/**
	 * Reads and clears the flag in one call. The first call ever returns true and stores false,
	 * and every later call returns false. Calling it twice during one launch therefore loses the
	 * true answer.
	 */
	public static boolean isFirstLaunch(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("ZhaoYouDian",
				Context.MODE_PRIVATE);
		boolean result = sp.getBoolean("firstlaunch", true);
		if (result == true) {
			Editor editor = sp.edit();
			editor.putBoolean("firstlaunch", false);
			editor.commit();
		}
		return result;
	}

	/**
	 * Builds osver, ua, ssid and from, joined with '&'. Example: a 480x800 display, model "Nexus
	 * One", SDK "8", versionName "2.1-10001" and stored ssid "abc" give
	 * osver=android_8&ua=bd_480_800_Nexus-One_2.1&ssid=abc&from=10001.
	 */
	public static String getCommonParam(Context ctx) {
		Context applicationContext = ctx.getApplicationContext();
		WindowManager windowManager = (WindowManager) applicationContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();

		// Underscores and spaces in the model become hyphens, so the model can't be confused with
		// the underscores that separate the ua fields.
		String strModel = Build.MODEL.replace('_', '-').replace(' ', '-');
		String strVersionName = getApkVersionName(applicationContext);
		String strChannelID = getChannelID(applicationContext);

		String strUA = "ua=bd_" + width + "_" + height + "_"
				+ URLEncoder.encode(strModel) + "_" + strVersionName;

		TelephonyManager mTelephonyMgr = (TelephonyManager) applicationContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();
		@SuppressWarnings("unused")
		String strUid = "uid=bd_" + imei;

		String strOS = "osver=android_" + Build.VERSION.SDK;

		String strChannelPara = "from=" + strChannelID;

		Locale loc = Locale.getDefault();
		@SuppressWarnings("unused")
		String strLang = "oslang="
				+ URLEncoder.encode(loc.getLanguage() + "_" + loc.getCountry());

		// The ssid comes from preferences under the key "ssid", saved elsewhere with saveString.
		String strSSID = "ssid="
				+ loadString(applicationContext, "ssid");

		return (strOS + "&" + strUA + "&" + strSSID + "&" + strChannelPara);
	}

	/**
	 * Builds the same string as getCommonParam without the ssid field. For the same device it
	 * gives osver=android_8&ua=bd_480_800_Nexus-One_2.1&from=10001.
	 */
	public static String getCommonParamForLogin(Context ctx) {
		Context applicationContext = ctx.getApplicationContext();
		WindowManager windowManager = (WindowManager) applicationContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();

		String strModel = Build.MODEL.replace('_', '-').replace(' ', '-');
		String strVersionName = getApkVersionName(applicationContext);
		String strChannelID = getChannelID(applicationContext);

		String strUA = "ua=bd_" + width + "_" + height + "_"
				+ URLEncoder.encode(strModel) + "_" + strVersionName;

		TelephonyManager mTelephonyMgr = (TelephonyManager) applicationContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();
		@SuppressWarnings("unused")
		String strUid = "uid=bd_" + imei;

		String strOS = "osver=android_" + Build.VERSION.SDK;

		String strChannelPara = "from=" + strChannelID;

		Locale loc = Locale.getDefault();
		@SuppressWarnings("unused")
		String strLang = "oslang="
				+ URLEncoder.encode(loc.getLanguage() + "_" + loc.getCountry());


		return (strOS + "&" + strUA + "&" +
		strChannelPara);
	}

	public static String getApkVersionName(Context ctx) {
		return getApkVersionName(ctx, ctx.getPackageName());
	}

	/**
	 * Cuts versionName at the first '-' or the first NUL char, whichever comes first; "2.1-10001"
	 * yields "2.1". A name with no '-' is returned whole, even if it contains a NUL. An
	 * uninstalled package yields the empty string.
	 */
	public static String getApkVersionName(Context ctx, String strPackageName) {
		String result = "";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					strPackageName, 0);
			int nSep = pi.versionName.indexOf('-');
			int nSepZ = pi.versionName.indexOf(0);
			if (nSep != -1) {
				if (nSepZ != -1) {
					if (nSep < nSepZ) {
						result = pi.versionName.substring(0, nSep);
					} else {
						result = pi.versionName.substring(0, nSepZ);
					}
				} else {
					result = pi.versionName.substring(0, nSep);
				}
			} else {
				result = pi.versionName;
			}
		} catch (NameNotFoundException ex) {
		}
		return result;
	}

	public static int getApkVersion(Context ctx) {
		return getApkVersion(ctx, ctx.getPackageName());
	}

	/**
	 * Returns the package's versionCode, or 0 when the package is not installed.
	 */
	public static int getApkVersion(Context ctx, String strPackageName) {
		int currentVer = 0;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					strPackageName, 0);
			currentVer = pi.versionCode;
		} catch (NameNotFoundException ex) {
		}
		return currentVer;
	}

	/**
	 * Starts UpdaterSvc only when UpdaterSvc.isOutOfDate reports the stored update info as stale.
	 * startup_type is passed as the update_startup_type extra.
	 */
	public static void startUpdaterSvc(Context ctx, int startup_type) {
		if (UpdaterSvc.isOutOfDate(ctx)) {
			logger.v("Start UpdaterSvc ...");
			Intent svcIntent = new Intent(ctx, UpdaterSvc.class);
			svcIntent.putExtra("update_startup_type", startup_type);
			ctx.startService(svcIntent);
		}else{
			logger.v("update info is valid. do not get from network.");
		}
	}

	/**
	 * Takes the text after the first '-' of versionName, ending at a NUL if one follows, and then
	 * forces it to 4 or 5 chars. "2.1-10001" gives "10001", "2.1-1234567" is cut to "12345", and
	 * "2.1-12" or a name with no '-' gives "0".
	 */
	public static String getChannelID(Context ctx) {
		String strChannelID = "0";
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);

			int nSep = pi.versionName.indexOf('-');

			if (nSep != -1) {
				// indexOf(int, int) searches for char code 0, starting from the position of the
				// '-'.
				int nSepLast = pi.versionName.indexOf(0, nSep);
				if (nSepLast != -1) {
					strChannelID = pi.versionName.substring(nSep + 1, nSepLast);
				} else {
					strChannelID = pi.versionName.substring(nSep + 1);
				}
			} else {
				strChannelID = "0";
			}
		} catch (NameNotFoundException ex) {
		}

		if (strChannelID.length() < 4 || strChannelID.length() > 5) {
			logger.v("Error: channel id length mis-match: [" + strChannelID
					+ "]");

			if (strChannelID.length() > 5) {
				strChannelID = strChannelID.substring(0, 5);
			} else {
				strChannelID = "0";
			}
		}
		return strChannelID;
	}

	/**
	 * A '#' or 0x/0X prefix selects base 16; any other text is parsed as decimal. "#ff" gives 255,
	 * "0x1A" gives 26, "12" gives 12, and "ab" gives 0 because it fails as decimal. "#ffffffff"
	 * exceeds int range and also gives 0. A null argument throws NullPointerException, which is
	 * not caught here.
	 */
	public static int parseHexInt(String hexStr) {
		int nOffset = 0;
		int result = 0;

		try {
			if (hexStr.length() >= 1 && hexStr.charAt(0) == '#') {
				nOffset = 1;
			} else if (hexStr.length() >= 2 && hexStr.charAt(0) == '0'
					&& (hexStr.charAt(1) == 'x' || hexStr.charAt(1) == 'X')) {
				nOffset = 2;
			}

			if (nOffset == 0) {
				result = Integer.parseInt(hexStr);
			} else {
				result = Integer.parseInt(hexStr.substring(nOffset)
						.toLowerCase(), 16);
			}
		} catch (NumberFormatException ex) {
			result = 0;
		}

		return result;
	}

	/**
	 * Follows the same prefix rules as parseHexInt but with long range, so "#ffffffff" gives
	 * 4294967295. Text that fails to parse yields 0.
	 */
	public static Long parseHexLong(String hexStr) {
		int nOffset = 0;
		Long result = 0L;

		try {
			if (hexStr.length() >= 1 && hexStr.charAt(0) == '#') {
				nOffset = 1;
			} else if (hexStr.length() >= 2 && hexStr.charAt(0) == '0'
					&& (hexStr.charAt(1) == 'x' || hexStr.charAt(1) == 'X')) {
				nOffset = 2;
			}

			result = new Long(0);

			if (nOffset == 0) {
				result = Long.parseLong(hexStr);
			} else {
				result = Long.parseLong(hexStr.substring(nOffset).toLowerCase(),
						16);
			}
		} catch (NumberFormatException ex) {
			result = 0L;
		}

		return result;
	}

	/**
	 * Each byte becomes exactly two lowercase hex digits: -1 (0xFF) gives "ff" and 5 gives "05".
	 * The output is therefore twice as long as the input.
	 */
	public static String binaryToHexString(byte[] messageDigest) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++) {
			int unsignedByte = messageDigest[i] & 0xFF;
			if (unsignedByte < 16)
				hexString.append("0" + Integer.toHexString(unsignedByte));
			else if (unsignedByte >= 16)
				hexString.append(Integer.toHexString(unsignedByte));
		}
		return hexString.toString();
	}

	/**
	 * Inflates a whole gzip payload in 1 KB reads. On an IOException, including input that is not
	 * gzip, it prints the trace and returns the bytes inflated before the error, which may be
	 * none.
	 */
	public static byte[] unZipResult(byte[] result) {
		ByteArrayInputStream ins = new ByteArrayInputStream(result);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPInputStream gzin = new GZIPInputStream(ins);

			byte[] buf = new byte[1024];
			int num;
			while ((num = gzin.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, num);
			}
			ins.close();
			gzin.close();
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return out.toByteArray();
	}

	public static String[] getHostPath(String url) {
		String httpHeader = "http://";
		String host, subUrl;
		int pos = url.indexOf('/', httpHeader.length());
		if (pos < 0) {
			pos = url.indexOf('?');
		}

		subUrl = "/";

		if (pos > 0) {
			host = url.substring(httpHeader.length(), pos);
			if (pos < url.length() - 1) {
				subUrl = url.substring(pos);
			}
		} else {
			host = url.substring(httpHeader.length());
		}
		String[] result = { host, subUrl };

		return result;
	}

	public static String getFileName(String url) {
		int lastdao = url.lastIndexOf('/');

		return url.substring(lastdao + 1);
	}

	/**
	 * Builds a non-cancelable, indeterminate spinner whose message is loaded from resource resid.
	 * The dialog is not shown here; the caller shows and dismisses it.
	 */
	public static ProgressDialog createProgressDialog(final Context context,
			int resid, DialogInterface.OnClickListener listener) {
		ProgressDialog mLoadingPageDialog = new ProgressDialog(context);
		mLoadingPageDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mLoadingPageDialog.setIcon(android.R.drawable.ic_dialog_info);

		String msg = context.getResources().getString(resid);

		mLoadingPageDialog.setMessage(msg);
		mLoadingPageDialog.setCancelable(false);
		mLoadingPageDialog.setIndeterminate(true);
		return mLoadingPageDialog;
	}

	public static ProgressDialog createProgressDialog(final Context context,
			String msg, DialogInterface.OnClickListener listener) {
		ProgressDialog mLoadingPageDialog = new ProgressDialog(context);
		mLoadingPageDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mLoadingPageDialog.setIcon(android.R.drawable.ic_dialog_info);

		mLoadingPageDialog.setMessage(msg);
		mLoadingPageDialog.setCancelable(false);
		mLoadingPageDialog.setIndeterminate(true);

		return mLoadingPageDialog;
	}

	public static ProgressDialog createNOButtonProgressDialog(
			final Context context, String msg) {
		ProgressDialog mLoadingPageDialog = new ProgressDialog(context);
		mLoadingPageDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mLoadingPageDialog.setIcon(android.R.drawable.ic_dialog_info);

		mLoadingPageDialog.setMessage(msg);
		mLoadingPageDialog.setCancelable(false);
		mLoadingPageDialog.setIndeterminate(true);
		return mLoadingPageDialog;
	}

	/**
	 * Stores the bytes under the fixed thumbnail folder, named by the URL's last path segment, and
	 * getPictureFromCache reads the same path. Two URLs that end in the same name overwrite each
	 * other. Write errors are printed, not thrown.
	 */
	public static void savePicture(String url, ByteArrayBuffer buffer) {
		String folder = "/data/data/com.ixlevel.zhaoyoudian/.thumbnail/";
		logger.v("savePicture url = " + url);

		String filename = Util.getFileName(url);

		File folderFile = new File(folder);
		if (!folderFile.exists()) {
			folderFile.mkdirs();
		}

		String path = "/data/data/com.ixlevel.zhaoyoudian/.thumbnail/" + filename;
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		try {
			FileOutputStream output = new FileOutputStream(file);
			// Only the first buffer.length() bytes are written, since the buffer's backing array
			// can be larger than its contents.
			output.write(buffer.toByteArray(), 0, buffer.length());
			output.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Looks up the URL's file name in the root of the APK assets. A missing asset throws
	 * IOException, and the method returns null. On OutOfMemoryError it requests garbage collection
	 * and returns null instead of propagating the error.
	 */
	public static Bitmap getPictureFromPreload(Context ctx, String url) {
		logger.v("getPictureFromPreload url = " + url);
		AssetManager am = ctx.getAssets();

		String filename = Util.getFileName(url);
		logger.v("getPictureFromPreload filename = " + filename);

		try {
			InputStream inputStream = am.open(filename);

			if (inputStream != null) {
				logger.v("getPictureFromPreload successed");
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				if (bitmap != null) {
					logger.v("bitmap size ============== "
							+ bitmap.getHeight() + "   " + bitmap.getRowBytes());
				}
				return bitmap;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			System.gc();
			return null;
		}
		return null;
	}

	/**
	 * Returns null when the folder or the file is missing, when decoding fails, or when memory
	 * runs out.
	 */
	public static Bitmap getPictureFromCache(String url) {
		logger.v("getPicture url = " + url);
		String folder = "/data/data/com.ixlevel.zhaoyoudian/.thumbnail/";

		File folderFile = new File(folder);
		if (!folderFile.exists()) {
			return null;
		}

		String filename = Util.getFileName(url);

		String path = "/data/data/com.ixlevel.zhaoyoudian/.thumbnail/" + filename;
		File file = new File(path);

		if (!file.exists()) {
			logger.v("getPicture file not exists path = " + path);
			return null;
		}

		try {
			// The stream only confirms that the file can be opened, and an unreadable file lands
			// in the IOException branch. decodeFile reads the path on its own.
			FileInputStream input = new FileInputStream(file);
			if (input != null) {
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				input.close();
				if (bitmap != null) {
					logger.v("Util getPictureFromCache OK = " + path);
					return bitmap;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			System.gc();
			return null;
		}
		return null;
	}

	/**
	 * Each child fades from alpha 0 to 1 over 200 ms while sliding down from one of its own
	 * heights above its place. The delay of 0.5 is a fraction of the animation duration, so each
	 * child starts 100 ms after the previous one.
	 */
	public static LayoutAnimationController getListAnimationController() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(200);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		return controller;
	}

	/**
	 * Opens the system uninstall prompt for the package through a package: URI. The user confirms
	 * there.
	 */
	public static void uninstallAPK(Context ctx, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE);
		Uri data = Uri.parse("package:" + packageName);
		intent.setData(data);
		ctx.startActivity(intent);
	}

	/**
	 * Hands the file to the package installer through the APK MIME type. FLAG_ACTIVITY_NEW_TASK
	 * lets the method start it from a context that is not an Activity.
	 */
	public static void InstallAPK(Context ctx, String strLocalFile) {
		Intent intentInstall = new Intent();
		intentInstall.setAction(Intent.ACTION_VIEW);
		intentInstall.setDataAndType(Uri.fromFile(new File(strLocalFile)),
				"application/vnd.android.package-archive");
		intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intentInstall);
	}

	/**
	 * Both showToast overloads share this toast. It is created with the first caller's context and
	 * reused afterwards, so a new message replaces the showing text instead of queueing another
	 * toast.
	 */
	static Toast mToast = null;

	public static void showToast(Context ctx, String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
		}
		mToast.setText(msg);
		mToast.show();
	}

	public static void showToast(Context ctx, int id) {
		if (mToast == null) {
			mToast = Toast.makeText(ctx, id, Toast.LENGTH_LONG);
		}
		mToast.setText(id);
		mToast.show();
	}

	/**
	 * True for null, for empty text, or for text that contains Constants.SPACE anywhere, so "a b"
	 * counts as having an empty.
	 */
	public static boolean isStringHasEmpty(String s) {

		boolean result = false;

		if (s == null || s.length() <= 0 || s.contains(Constants.SPACE)) {
			result = true;
		}

		return result;
	}

	/**
	 * Accepts exactly 11 chars that all pass Character.isDigit. "13800138000" passes, while
	 * "1380013800" (10 chars) and "138-0013800" fail. isDigit also accepts non-ASCII digits.
	 */
	public static boolean isPhoneNumber(String s) {
		boolean result = false;

		if (s != null && s.length() > 0 && !s.contains(Constants.SPACE)) {

		} else {
			return result;
		}

		if (s.length() == 11) {
			char[] chars = s.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (!Character.isDigit(chars[i])) {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * True when getBytes, using the platform default charset, gives one byte per char. Under UTF-8
	 * any non-ASCII char makes the result false. A null argument throws.
	 */
	public static boolean isStringBanJiao(String s) {
		boolean result = true;
		if (s.getBytes().length != s.length()) {
			result = false;
			logger.v("isStringBanJiao");
		}
		return result;
	}

	/**
	 * Applies the same byte-count test, then requires each char to be a letter, a digit, or one of
	 * . _ - @. "a.b@c" passes and "a b" fails.
	 */
	public static boolean isStringCharacter(String s) {
		boolean result = true;

		if (s.getBytes().length != s.length()) {
			logger.v("isStringCharacter 1211111");
			return false;
		}

		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!Character.isLetterOrDigit(chars[i]) && chars[i] != '.'
					&& chars[i] != '_' &&  chars[i] != '-'&& chars[i] != '@') {
				result = false;
				break;
			}
		}

		return result;
	}

	public static boolean isEmailAddress(String email) {

		if (email == null || email.length() <= 0) {
			return false;
		}

		int pos = email.indexOf("@");
		if (pos == -1 || pos == 0 || pos == (email.length() - 1)) {
			return false;
		}

		String[] strings = email.split("@");
		if (strings.length != 2) {
			return false;
		}

		String account = strings[0];
		if (account.length() < 2) {
			return false;
		}

		for (int i = 0; i < account.length(); i++) {
			char ch = account.charAt(i);
			if (Character.isLetter(ch) || Character.isDigit(ch) || ch == '.'
					|| ch == '_' || ch == '-') {

			} else {
				return false;
			}
		}

		pos = strings[1].indexOf(".");
		if (pos == -1 || pos == 0 || pos == (email.length() - 1)) {
			return false;
		}

		// The dot is escaped because split takes a regular expression, in which a bare '.' matches
		// any char.
		String[] domain = strings[1].split("\\.");

		if (domain.length < 2) {
			return false;
		}

		if (domain != null) {
			if (domain[domain.length - 1].length() < 2) {
				return false;
			}
		} else {
			return false;
		}

		for (int i = 0; i < domain.length; i++) {
			String tmpStr = domain[i];
			if (tmpStr.length() == 0) {
				return false;
			}

			for (int j = 0; j < tmpStr.length(); j++) {
				char ch = tmpStr.charAt(j);
				if (Character.isLetter(ch) || Character.isDigit(ch)) {

				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Uses 3 columns up to Constants.HVGA and 4 columns up to Constants.WVGA. Above that the grid
	 * keeps the column count it already had.
	 */
	public static void cumtomeGridView(GridView gridView, final int maxPixels) {

		if (maxPixels <= Constants.HVGA) {
			gridView.setNumColumns(3);

		} else if (maxPixels <= Constants.VGA) {
			gridView.setNumColumns(4);

		} else if (maxPixels <= Constants.WVGA) {
			gridView.setNumColumns(4);

		}
	}

	/**
	 * Only Constants.RETURN_CODE_NO_GIFT maps to a fixed message, which is shown through the
	 * shared toast. Every other code shows nothing.
	 */
	public static void errorMsg(Context c, int code) {
		String msg = null;
		switch (code) {

		case Constants.RETURN_CODE_NO_GIFT:
			msg = "没有礼品了,请过些时候来兑换";
			break;

		default:
			break;
		}

		if (msg != null) {
			Util.showToast(c, msg);
		}

	}

	/**
	 * Returns null for a null bitmap. Passing filter=false makes the scaling faster, at the cost
	 * of smoothing.
	 */
	public static Bitmap getScaleBitmap(Bitmap b, int w, int h) {
		if (b == null) {
			return null;
		}

		return Bitmap.createScaledBitmap(b, w, h, false);
	}

	/**
	 * Rounds the initial factor up to a power of two when it is 8 or less (3 becomes 4, 5 becomes
	 * 8), and to the next multiple of 8 above that (9 becomes 16, 17 becomes 24). Factors of 0 or
	 * below become 1.
	 */
	public static int computeSampleSize(Options options, int minSideLength,
			int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * A value of -1 disables a limit. lowerBound is the smallest factor that fits the image within
	 * maxNumOfPixels; for a 3000x2000 image and a limit of 1000000 it is ceil(sqrt(6)) = 3, which
	 * computeSampleSize rounds to 4. upperBound is the largest factor that keeps both sides at
	 * least minSideLength, or 96 when unset. When upperBound is below lowerBound, the pixel limit
	 * wins.
	 */
	private static int computeInitialSampleSize(Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 96 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * Decodes in two passes. The first pass, with inJustDecodeBounds, only fills outWidth and
	 * outHeight without allocating pixels. The second pass decodes at the sample size that keeps
	 * the image within Constants.MAX_PHOTO_SIZE pixels.
	 */
	public static Bitmap zipSelfPhoto(String path) {

		Bitmap b = null;

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		@SuppressWarnings("unused")
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

		opts.inSampleSize = computeSampleSize(opts, -1, Constants.MAX_PHOTO_SIZE);

		opts.inJustDecodeBounds = false;

		b = BitmapFactory.decodeFile(path, opts);

		return b;
	}

	/**
	 * Works like the one-argument overload, but the caller supplies the pixel limit.
	 */
	public static Bitmap zipSelfPhoto(String path, int maxsize) {

		Bitmap b = null;

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		@SuppressWarnings("unused")
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);

		opts.inSampleSize = computeSampleSize(opts, -1, maxsize);

		opts.inJustDecodeBounds = false;

		b = BitmapFactory.decodeFile(path, opts);

		return b;
	}

	/**
	 * The byte array is not consumed by reading, so the same bits serve both the bounds pass and
	 * the real decode.
	 */
	public static Bitmap zipSelfPhoto(byte[] bits, int maxsize) {

		Bitmap b = null;

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		@SuppressWarnings("unused")
		Bitmap bitmap = BitmapFactory.decodeByteArray(bits, 0, bits.length,
				opts);

		opts.inSampleSize = computeSampleSize(opts, -1, maxsize);

		opts.inJustDecodeBounds = false;

		b = BitmapFactory.decodeByteArray(bits, 0, bits.length, opts);

		return b;
	}

	/**
	 * Reads is to its end and leaves it open for the caller. A read error returns null before any
	 * decode runs.
	 */
	public static Bitmap zipSelfPhoto(InputStream is, int maxsize) {

		Bitmap b = null;

		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		// The bounds decode reads the stream to its end, so both decodes read the bytes held here.
		ByteArrayOutputStream held = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			for (int n = is.read(buffer); n != -1; n = is.read(buffer))
				held.write(buffer, 0, n);
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		byte[] bits = held.toByteArray();
		@SuppressWarnings("unused")
		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bits), null, opts);

		opts.inSampleSize = computeSampleSize(opts, -1, maxsize);

		opts.inJustDecodeBounds = false;

		b = BitmapFactory.decodeStream(new ByteArrayInputStream(bits), null, opts);

		return b;
	}

	/**
	 * Negative input returns null. Below 1000 the value rounds down to a multiple of 50, with a
	 * floor of 50: 0 and 30 give 50, 437 gives 400, 999 gives 950. From 1000 up it shows thousands
	 * to one decimal: 1234 gives 1.2, and 1960 gives 2.0, which is printed as 2. Each number is
	 * wrapped in fixed prefix and unit text.
	 */
	public static String getDistance(int dis) {

		String result = null;

		if (dis < 0) {
			return result;
		}


		int kilometers = dis / 1000;
		if (kilometers > 0) {

			float kilometersValue = dis / 1000.0f;

			// Multiplying by 10, rounding and dividing by 10 keeps one decimal place.
			kilometersValue = Math.round(kilometersValue * 10);

			kilometersValue = kilometersValue / 10;

			// A zero remainder means the rounded value is whole, so it prints through an int cast,
			// without ".0".
			if ((kilometersValue * 10) % 10 == 0) {
				result = "\u7ea6" + (int) (kilometersValue)
						+ "\u516c\u91cc";
			} else {
				result = "\u7ea6" + kilometersValue + "\u516c\u91cc";
			}
		} else {

			int roundedMeters = 0;

			if (dis < 50) {
				roundedMeters = 50;
			} else {
				int mod = dis % 50;
				roundedMeters = dis - mod;
			}

			result = "\u7ea6" + roundedMeters + "\u7c73";
		}
		return result;
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in. The user still has to place the
	 * call.
	 */
	public static void dailThePhone(final Context c, final String number) {

		Uri uri = Uri.parse("tel:" + number);
		Intent it = new Intent(Intent.ACTION_DIAL, uri);
		c.startActivity(it);
	}

	/**
	 * ACTION_CALL places the call at once, which requires the CALL_PHONE permission.
	 */
	public static void dailThePhoneDirect(final Context c, final String number) {

		Uri uri = Uri.parse("tel:" + number);
		Intent it = new Intent(Intent.ACTION_CALL, uri);
		c.startActivity(it);
	}

	/**
	 * points holds x,y float pairs, and a null or odd-length array does nothing. On devices whose
	 * model is "Milestone", only the first pair goes out as a geo: URI to any app that can view
	 * it. All other devices open StoreMapActivity with the whole array as the "positions" extra.
	 */
	public static void startMapActivity(Context context, float[] points) {
		if (points == null || (points.length % 2) != 0)
			return;
		String endProd = Build.MODEL;
		logger.v("end product name = " + endProd);
		if (endProd.equalsIgnoreCase("Milestone")) {
			String mapstring = "geo:" + points[0] + "," + points[1];
			Uri mapUri = Uri.parse(mapstring);
			Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
			context.startActivity(intent);

		} else {
			Intent intent = new Intent(context, StoreMapActivity.class);
			intent.putExtra("positions", points);
			context.startActivity(intent);
		}
	}

	/**
	 * Values 0 to 9 select level0 to level9. Any other value leaves the current image unchanged.
	 */
	public static void setLevelIcon(ImageView imageView, int number) {

		switch (number) {

		case 0:
			imageView.setImageResource(R.drawable.level0);
			break;

		case 1:
			imageView.setImageResource(R.drawable.level1);
			break;

		case 2:
			imageView.setImageResource(R.drawable.level2);
			break;

		case 3:
			imageView.setImageResource(R.drawable.level3);
			break;

		case 4:
			imageView.setImageResource(R.drawable.level4);
			break;

		case 5:
			imageView.setImageResource(R.drawable.level5);
			break;

		case 6:
			imageView.setImageResource(R.drawable.level6);
			break;

		case 7:
			imageView.setImageResource(R.drawable.level7);
			break;

		case 8:
			imageView.setImageResource(R.drawable.level8);
			break;

		case 9:
			imageView.setImageResource(R.drawable.level9);
			break;

		default:
			break;
		}
	}
}
