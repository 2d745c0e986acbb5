/*
 * Static helpers that read Build.VERSION.SDK_INT and call the newer framework method on devices
 * that have it, and the older deprecated one otherwise. The class-wide NewApi suppression relies
 * on those version checks. newAlertDialogBuilder is the one helper without a check.
 */
package com.valravo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Spinner;

/** Helpers that pick the right API call for the running Android version. */
@SuppressLint("NewApi")
public final class CompatUtils {
	public static AlertDialog.Builder newAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String string, int flags) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(string, flags) : Html.fromHtml(string);
	}

	@SuppressWarnings("deprecation")
	public static int getVersionCode(PackageInfo packageInfo) {
		// getLongVersionCode holds versionCodeMajor in its upper 32 bits, and the mask keeps only
		// the lower 32. For example, major 1 with code 5 gives 0x100000005 and returns 5.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ((int) (packageInfo.getLongVersionCode() & 0x00000000FFFFFFFFL)) : packageInfo.versionCode;
	}

	@SuppressWarnings("deprecation")
	public static boolean isScreenInteractive(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isInteractive()
										   : ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(View view, Drawable d) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(d);
		} else {
			view.setBackground(d);
		}
	}

	/**
	 * Below Jelly Bean this does nothing.
	 */
	public static void setSpinnerDropDownWidth(Spinner spinner, int width) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			spinner.setDropDownWidth(width);
		}
	}
}
