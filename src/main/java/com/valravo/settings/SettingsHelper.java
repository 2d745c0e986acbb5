/*
 * Persists the app's state: settings in the default SharedPreferences, and Java object-stream
 * files for categories, the shopping item catalogue and one file per shopping list under the
 * "shoppingLists" folder. Each data file has a "_backup" sibling. Writers rename the current file
 * to the backup before writing and rename it back when writing fails. Readers fall back to the
 * backup when the main file is missing or unreadable, and promote it to the main file once it
 * reads cleanly. exportBackup packs these files, the units and the boolean preferences into a
 * private zip and offers it through a share chooser, while importZip and importZipStream read such
 * a zip back through a selection dialog. Category lookups go through a static index set by
 * setCategoryTree and read by getCategoriesCache, and the list load, save and delete methods are
 * synchronized on the class.
 */
package com.valravo.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.valravo.CompatUtils;
import com.valravo.R;
import com.valravo.ValraVo;
import com.valravo.ShoppingConstants;
import com.valravo.ShoppingDefaults;
import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Saves and loads settings and lists from and to files.
 */
public class SettingsHelper {

	public static boolean nameFirst = false;

	public static boolean showCategoryColors = true;

	/**
	 * Fallback design returned by getDesign when nothing is stored under PREF_DESIGN; darkDesign
	 * is what migrateDarkTheme writes when the legacy dark flag was on.
	 */
	public static String defaultDesign = "system";

	public static String darkDesign = "dark";

	public static String lightDesign = "light";

	/**
	 * Copies the picked document into a private file so it can be opened as a ZipFile, then runs
	 * importZip on it and removes the copy afterwards.
	 */
	public static void importZipStream(ValraVo activity, FileInputStream pFileInputStream) {
		// Uses the same private file name as exportBackup, so any leftover export of that name is
		// replaced here.
		File file = activity.getFileStreamPath("valravo-export.zip");
		try {
			if (file.isFile()) {
				file.delete();
			}

			int length;
			byte[] buffer = new byte[4096];
			// write the inputStream to a FileOutputStream
			try (FileOutputStream out = activity.openFileOutput(file.getName(), Context.MODE_PRIVATE)) {
				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				while ((length = pFileInputStream.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} finally {
			// The caller's stream is always closed here, whether or not the copy succeeded; an
			// error while closing is ignored.
			if (pFileInputStream != null) {
				try {
					pFileInputStream.close();
				} catch (IOException pE) {
					// do nothing
				}
			}
		}

		// importZip opens the ZipFile and shows its dialog before it returns, so the copy is
		// removed once the dialog is on screen, not after the user confirms.
		if (file.isFile()) {
			importZip(activity, file);
			file.delete();
		}
	}

	/**
	 * Sets the units.
	 *
	 * @param activityContext Android activity context
	 * @param units           the units to set
	 */
	@SuppressLint("ApplySharedPref")
	public static void setUnits(Context activityContext, ArrayList<String> units) {
		// Units are stored as one string joined with the "#;#;#" separator, which getUnits splits
		// on; for example ["kg", "g"] is stored as "kg#;#;#g".
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		Editor editor = settings.edit();
		String joined = TextUtils.join("#;#;#", units);
		editor.putString(activityContext.getString(R.string.PREF_UNITS_LIST), joined);
		// commit writes synchronously, so the new units are on disk when this method returns.
		editor.commit();
	}

	/**
	 * Top-level data files in the private files dir. exportBackup copies them into the zip under
	 * the same names, and ImportEntry.fromEntry accepts entries with exactly these names.
	 */
	private static final String[] dataFileNames = new String[]{"categoriesList.dat", "shoppingItems.dat"};

	public static boolean darkMode = false;

	/**
	 * Increases the value of the given preference setting by one.
	 *
	 * @param activityContext Android activity context
	 * @param prefKeyResId    resource ID of the preference settings value
	 * @param sp              shared preferences from which the value is retrieved and in which the increased value is saved
	 * @return increased counter value
	 */
	public static int incrementCounter(Context activityContext, int prefKeyResId, SharedPreferences sp) {
		// Works on the given preferences rather than the default ones. A missing key reads as 0,
		// so the first call stores and returns 1.
		String key = activityContext.getString(prefKeyResId);
		int count = sp.getInt(key, 0);
		count++;
		// Uses a synchronous commit, so the returned count is already persisted.
		sp.edit().putInt(key, count).commit();
		return count;
	}

	/**
	 * Set if ask for list deletion is enabled.
	 *
	 * @param context     Android activity context
	 * @param askForDeletion whether to ask
	 */
	@SuppressLint("ApplySharedPref")
	public static void setAskListDeletion(Context context, boolean askForDeletion) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit().putBoolean(context.getString(R.string.PREF_ASK_FOR_DELETION_OF_SHOPPING_LIST), askForDeletion)
				.commit();
	}

	/**
	 * Increment the app start count. This is written to the shared preferences and returned.
	 *
	 * @param context     Android activity context
	 * @param preferences the preferences in which the count is saved
	 * @return the new start count
	 */
	@SuppressLint("ApplySharedPref")
	public static int updateStartCount(Context context, SharedPreferences preferences) {
		// A stored first start date of 0 means none has been recorded, so the first call stores
		// the current time.
		long firstStartDate = preferences.getLong(context.getString(R.string.FIRST_START_DATE), 0);
		if (firstStartDate == 0) {
			firstStartDate = System.currentTimeMillis();
			preferences.edit().putLong(context.getString(R.string.FIRST_START_DATE), firstStartDate).commit();
		}
		int startCount = preferences.getInt(context.getString(R.string.START_COUNT), 0);
		// update the start count if the limit is not reached and the first start is more than two weeks ago
		if (startCount <= 400 && firstStartDate + 14 * 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
			preferences.edit().putInt(context.getString(R.string.START_COUNT), startCount + 1).commit();
			startCount++;
		}
		return startCount;
	}

	/**
	 * Save the given boolean setting to the shared preferences.
	 *
	 * @param activityContext Android activity context
	 * @param key             preference key
	 * @param value           boolean value to set
	 */
	@SuppressLint("ApplySharedPref")
	public static void setPreferenceBoolean(Context activityContext, String key, boolean value) {
		// The key is used as given and is not resolved from a string resource, unlike most setters
		// here.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		settings.edit().putBoolean(key, value).commit();
	}

	/**
	 * Returns a flag which defines whether the increment by double clicking an item is enabled.
	 *
	 * @param activityContext Android activity context
	 * @return true if the increment by double click is enabled
	 */
	public static boolean isIncrementDoubleClickEnabled(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		// Single-argument readers like this one fetch the default preferences and delegate to the
		// overload that takes the preferences object.
		return isIncrementDoubleClickEnabled(activityContext, settings);
	}

	/**
	 * Saves the given design setting.
	 *
	 * @param context Android activity context
	 * @param design  design that has been set
	 */
	public static void setDesign(Context context, String design) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Uses apply, which writes asynchronously, whereas most other setters here use commit.
		settings.edit().putString(context.getString(R.string.PREF_DESIGN), design).apply();
	}

	/**
	 * Returns a flag which defines whether the increment by double clicking an item is enabled.
	 *
	 * @param activityContext Android activity context
	 * @param settings        the Android shared preferences
	 * @return true if the increment by double click is enabled
	 */
	public static boolean isIncrementDoubleClickEnabled(Context activityContext, SharedPreferences settings) {
		// A key that was never stored falls back to the bool resource default rather than to
		// false.
		return settings.getBoolean(activityContext.getString(R.string.PREF_INCREMENT_DOUBLE_CLICK_ENABLED),
				activityContext.getResources().getBoolean(R.bool.pref_increment_double_click_enabled_default));
	}

	/**
	 * Do not ask again for delete/clear item settings.
	 *
	 * @param context         Android activity context
	 * @param dontAskAgainEnum type of action to ask about
	 * @param dontAskAgainFlag true to stop asking, false to ask again
	 */
	@SuppressLint("ApplySharedPref")
	public static void setDialogSuppressed(Context context, int dontAskAgainEnum, boolean dontAskAgainFlag) {
		// The key is the PREF_DONT_ASK_AGAIN string plus "_" plus the enum value; for example,
		// value 3 gives "<key>_3". isDialogSuppressed reads the same composed key.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit()
				.putBoolean(context.getString(R.string.PREF_DONT_ASK_AGAIN) + "_" + dontAskAgainEnum,
						dontAskAgainFlag)
				.commit();
	}

	/**
	 * Returns a flag which defines whether the shopping item is picked by double clicking the item.
	 *
	 * @param activityContext Android activity context
	 * @return true if the picking by double click is enabled
	 */
	public static boolean isPickDoubleClickEnabled(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isPickDoubleClickEnabled(activityContext, settings);
	}

	/**
	 * Saves the order of the shopping lists.
	 *
	 * @param context             Android activity context
	 * @param shoppingListsString string with the order of shopping lists
	 */
	public static void setShoppingListsOrder(Context context, String shoppingListsString) {
		// The order string holds list IDs separated by ";", in the same form that
		// loadShoppingLists builds it.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		saveShoppingListsOrder(context, shoppingListsString, settings);
	}

	/**
	 * Returns a flag which defines whether the shopping item is picked by double clicking the item.
	 *
	 * @param activityContext Android activity context
	 * @param settings        the android shared preferences for the shopping app
	 * @return true if the picking by double click is enabled
	 */
	public static boolean isPickDoubleClickEnabled(Context activityContext, SharedPreferences settings) {
		return settings.getBoolean(activityContext.getString(R.string.PREF_PICK_DOUBLE_CLICK_ENABLED),
				activityContext.getResources().getBoolean(R.bool.pref_pick_double_click_enabled_default));
	}

	/**
	 * Saves the order of the given shopping list.
	 *
	 * @param context             Android activity context
	 * @param shoppingListsString string with the order of shopping lists
	 * @param preferences         Android preferences in which the settings are saved
	 */
	@SuppressLint("ApplySharedPref")
	private static void saveShoppingListsOrder(Context context, String shoppingListsString, SharedPreferences preferences) {
		// Shared by setShoppingListsOrder and deleteShoppingList so that both write the same key
		// with a synchronous commit.
		preferences.edit()
				.putString(context.getString(R.string.PREF_SHOPPING_LISTS_ORDER), shoppingListsString).commit();
	}

	/**
	 * Returns false for a null ID, and true when either the data file or its backup exists.
	 * loadShoppingList can read from the backup alone, so a backup by itself counts as an existing
	 * list.
	 */
	public static boolean listExists(Context context, String listId) {
		return listId != null && (new File(context.getFilesDir(), "shoppingLists" + File.separator + listId + ".dat").isFile()
				|| new File(context.getFilesDir(), "shoppingLists" + File.separator + listId + ".dat_backup")
				.isFile());
	}

	/**
	 * Saves the tip shown click.
	 *
	 * @param context Android activity context
	 */
	@SuppressLint("ApplySharedPref")
	public static void setTipShownLast(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Stores the current time in milliseconds.
		settings.edit().putLong(context.getString(R.string.PREF_TIP_SHOWN_LAST), System.currentTimeMillis()).commit();
	}

	/**
	 * Returns a flag which defines whether we ignore the shelf position for the auto sort.
	 *
	 * @param activityContext Android activity context
	 * @return true if we ignore the shelf position for the auto sort
	 */
	public static boolean isIgnoreShelfPositionForAutoSort(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isIgnoreShelfPositionForAutoSort(activityContext, settings);
	}

	/**
	 * Saves the widget click date and widget id.
	 *
	 * @param context   Android activity context
	 * @param widgetId  widget id
	 * @param itemIndex the position of the tapped item
	 */
	@SuppressLint("ApplySharedPref")
	public static void setWidgetClickLast(Context context, int widgetId, int itemIndex) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Stores "<itemIndex>_<current millis>" under a key suffixed with the widget ID; for
		// example, a tap on item 4 gives "4_<millis>". isWidgetDoubleClick parses this back.
		settings.edit().putString(
				context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_CLICK_LAST) + "_" + widgetId,
				String.valueOf(itemIndex) + "_" + System.currentTimeMillis()).commit();
	}

	/**
	 * Returns a flag which defines whether we ignore the shelf position for the auto sort.
	 *
	 * @param activityContext Android activity context
	 * @param settings        the Android shared preferences
	 * @return true if we ignore the shelf position for the auto sort
	 */
	public static boolean isIgnoreShelfPositionForAutoSort(Context activityContext,
			SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_IGNORE_SHELF_POSITION_FOR_AUTO_SORT),
				activityContext.getResources().getBoolean(R.bool.pref_ignore_shelf_position_for_auto_sort_default));
	}

	/**
	 * Sets the double click pick info shown flag true.
	 *
	 * @param context Android activity context
	 */
	@SuppressLint("ApplySharedPref")
	public static void setWidgetDoubleClickPickInfoShown(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// shouldShowDoubleClickPickInfo returns the negation of this flag, so once it is set the
		// info stops appearing.
		settings.edit().putBoolean(context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_DOUBLE_CLICK_PICK_INFO_SHOWN),
				true).commit();
	}

	/**
	 * Returns a flag which defines whether the items should be picked at the end of the list.
	 *
	 * @param activityContext Android activity context
	 * @param settings        the Android shared preferences
	 * @return true if the picked items should be at the end of the list
	 */
	public static boolean isItemsPickedAtEnd(Context activityContext, SharedPreferences settings) {
		return settings.getBoolean(activityContext.getString(R.string.PREF_ITEMS_PICKED_AT_END),
				activityContext.getResources().getBoolean(R.bool.pref_items_picked_at_end_default));
	}

	/**
	 * Sets the edit mode enabled click date.
	 *
	 * @param context  Android activity context
	 * @param widgetId widget id
	 */
	@SuppressLint("ApplySharedPref")
	public static void setWidgetEditModeLast(Context context, int widgetId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Records the current time per widget; isWidgetEditModeRecent compares this time against a
		// 3000 ms window.
		settings.edit().putLong(
				context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_EDIT_MODE_ENABLED_LAST) + "_" + widgetId,
				System.currentTimeMillis()).commit();
	}

	/**
	 * Returns a flag which defines whether shopping list names should be shown first.
	 *
	 * @param activityContext Android activity context
	 * @return true if shopping list names should be displayed first
	 */
	public static boolean isShoppingListNameFirst(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isShoppingListNameFirst(activityContext, settings);
	}

	/**
	 * Set the widget edit mode preferences shown flag true.
	 *
	 * @param context Android activity context
	 */
	@SuppressLint("ApplySharedPref")
	public static void setWidgetEditModeInfoShown(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Once this is stored, shouldShowEditModeInfo returns false.
		settings.edit().putBoolean(context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_EDIT_MODE_INFO_SHOWN), true)
				.commit();
	}

	/**
	 * Returns a flag which defines whether shopping list names should be shown first.
	 *
	 * @param activityContext Android activity context
	 * @param settings        the Android shared preferences
	 * @return true if shopping list names should be displayed first
	 */
	public static boolean isShoppingListNameFirst(Context activityContext, SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_SHOPPING_LIST_NAME_FIRST),
				activityContext.getResources().getBoolean(R.bool.pref_shopping_list_name_first_default));
	}

	/**
	 * Set widget id to list id.
	 *
	 * @param context  the context
	 * @param widgetId the widget id
	 * @param listId   the list id
	 */
	@SuppressLint("ApplySharedPref")
	public static void setWidgetListId(Context context, int widgetId, String listId) {
		// Here the widget ID is a prefix ("<widgetId>_<key>"), unlike the click and edit-mode
		// keys, which use it as a suffix. getWidgetListId builds the key the same way.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		settings.edit()
				.putString(widgetId + "_" + context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_ID), listId).commit();
	}

	/**
	 * Get if night mode is enabled.
	 *
	 * @param activityContext the activity context
	 * @return if enabled
	 */
	public static boolean isNightMode(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isNightMode(activityContext, settings);
	}

	/**
	 * Reads the default preferences directly, with the bool resource as the fallback.
	 */
	public static boolean isInfoCategoryShow(Context activityContext) {
		return PreferenceManager.getDefaultSharedPreferences(activityContext).getBoolean(
				activityContext.getString(R.string.PREF_INFO_CATEGORY_SHOW),
				activityContext.getResources().getBoolean(R.bool.pref_info_category_show_default));
	}

	public static boolean isNightMode(Context activityContext, SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_NIGHT_MODE),
				activityContext.getResources().getBoolean(R.bool.pref_night_mode_default));
	}

	/**
	 * Check if show units button on main screen.
	 *
	 * @param activityContext the activity context
	 * @return if show
	 */
	public static boolean isInfoUnitsShow(Context activityContext) {
		// Falls back to the bool resource default when the key is absent.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return settings.getBoolean(activityContext.getString(R.string.PREF_INFO_UNITS_SHOW),
				activityContext.getResources().getBoolean(R.bool.pref_info_units_show_default));
	}

	/**
	 * The preference key is shortName itself. The default is found by reflection: shortName is
	 * lowercased, "_default" is appended and an R.bool field of that name is looked up. For
	 * example, "PREF_NIGHT_MODE" leads to R.bool.pref_night_mode_default. If no such field exists,
	 * the exception is logged and R.bool.pref_boolean_default is used.
	 */
	private static boolean getBooleanPreference(Context context, SharedPreferences settings, String shortName) {
		int defaultValue = R.bool.pref_boolean_default;
		try {
			// Lowercasing with a fixed locale keeps the derived field name independent of the
			// device language.
			Field defaultsCalculationField = R.bool.class.getDeclaredField(
					shortName.toLowerCase(Locale.GERMAN) + "_default");
			// The field is static, so the argument passed to getInt is ignored and the resource ID
			// is read.
			defaultValue = defaultsCalculationField.getInt(R.bool.pref_boolean_default);
		} catch (Exception pE) {
			Log.d("info22", "", pE);
		}
		return settings.getBoolean(shortName, context.getResources().getBoolean(defaultValue));
	}

	/**
	 * Migrate old dark theme setting to new design setting.
	 *
	 * @param context the context
	 */
	public static void migrateDarkTheme(Context context) {
		// Acts only while the legacy "PREF_DARK_THEME" key exists, and removes it in every case,
		// so the migration runs at most once. A false legacy value leaves the design setting
		// untouched.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		if (settings.contains("PREF_DARK_THEME")) {
			Editor editor = settings.edit();
			if (settings.getBoolean("PREF_DARK_THEME", false)) {
				editor.putString(context.getString(R.string.PREF_DESIGN), SettingsHelper.darkDesign);
			}
			editor.remove("PREF_DARK_THEME");
			editor.apply();
		}
	}

	/**
	 * Get boolean preference.
	 *
	 * @param context   the context
	 * @param shortName the short name
	 * @return the boolean preference
	 */
	public static boolean getBooleanPreference(Context context, String shortName) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return getBooleanPreference(context, settings, shortName);
	}

	/**
	 * Index from NodeData to its CategoryNode, built by CategoryNode.indexNodes. It stays null
	 * until setCategoryTree receives a non-null root.
	 */
	private static HashMap<NodeData, CategoryNode> categoriesCache;

	/**
	 * Check if show separate multiple button in main shopping list toolbar.
	 *
	 * @param activityContext the activity context
	 * @return if show
	 */
	public static boolean isMultipleButtonShowInToolbar(Context activityContext) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isMultipleButtonShowInToolbar(activityContext, settings);
	}

	/**
	 * Check if show the shopping list multiple button in toolbar.
	 *
	 * @param activityContext the activity context
	 * @param settings        the Android shared preferences
	 * @return if show
	 */
	private static boolean isMultipleButtonShowInToolbar(Context activityContext,
			SharedPreferences settings) {
		// Private overload; falls back to the bool resource default.
		return settings.getBoolean(activityContext.getString(R.string.PREF_MULTIPLE_BUTTON_SHOW_IN_TOOLBAR),
				activityContext.getResources().getBoolean(R.bool.pref_multiple_button_show_in_toolbar_default));
	}

	/**
	 * Check if show the edit shopping lists button.
	 *
	 * @param activityContext the activity context
	 * @param settings        the Android shared preferences
	 * @return if show
	 */
	public static boolean readShowEditListsButton(Context activityContext,
			SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_SHOW_EDIT_SHOPPING_LISTS_BUTTON),
				activityContext.getResources().getBoolean(R.bool.pref_show_edit_shopping_lists_button_default));
	}

	/**
	 * Check if show the sum of price of items in list.
	 *
	 * @param activityContext the activity context
	 * @return if show
	 */
	public static boolean isShowPriceInList(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isShowPriceInList(activityContext, settings);
	}

	/**
	 * Check if show the sum of price of items in list.
	 *
	 * @param activityContext the activity context
	 * @param settings        the Android shared preferences
	 * @return if show
	 */
	public static boolean isShowPriceInList(Context activityContext, SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_SHOW_PRICE_IN_LIST),
				activityContext.getResources().getBoolean(R.bool.pref_show_price_in_list_default));
	}

	/**
	 * Check if show the sum of price of items in list right.
	 *
	 * @param activityContext the activity context
	 * @return if show
	 */
	public static boolean isShowPriceInListRight(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isShowPriceInListRight(activityContext, settings);
	}

	/**
	 * Check if show the sum of price of items in list right.
	 *
	 * @param activityContext the activity context
	 * @param settings        the Android shared preferences
	 * @return if show
	 */
	public static boolean isShowPriceInListRight(Context activityContext, SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_SHOW_PRICE_IN_LIST_RIGHT),
				activityContext.getResources().getBoolean(R.bool.pref_show_price_in_list_right_default));
	}

	/**
	 * Check if sort important first.
	 *
	 * @param activityContext the activity context
	 * @return if sort
	 */
	public static boolean isSortImportantFirst(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isSortImportantFirst(activityContext, settings);
	}

	/**
	 * Check if sort important first.
	 *
	 * @param activityContext the activity context
	 * @param settings        the Android shared preferences
	 * @return if sort
	 */
	public static boolean isSortImportantFirst(Context activityContext, SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_SORT_IMPORTANT_FIRST),
				activityContext.getResources().getBoolean(R.bool.pref_sort_important_first_default));
	}

	/**
	 * Check if swipe to delete is enabled.
	 *
	 * @param activityContext the activity context
	 * @param settings        the Android shared preferences
	 * @return if enabled
	 */
	public static boolean isSwipeListDeleteEnabled(Context activityContext, SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_SWIPE_LIST_DELETE_ENABLED),
				activityContext.getResources().getBoolean(R.bool.pref_swipe_list_delete_enabled_default));
	}

	/**
	 * Add deposit to deposits.
	 *
	 * @param activityContext the context
	 * @param depositProp     the deposit
	 */
	@SuppressLint("ApplySharedPref")
	public static void addDeposit(Context activityContext, String depositProp) {
		// Deposits are kept as a string set under "prefDeposits". A value that is already present
		// causes no write.
		Set<String> deposits = PreferenceManager.getDefaultSharedPreferences(activityContext)
				.getStringSet("prefDeposits", null);
		if (deposits == null || !deposits.contains(depositProp)) {
			// The set returned by getStringSet must not be modified, so its entries are copied
			// into a new HashSet. Writing that new instance also ensures the change is persisted.
			HashSet<String> appendSet = new HashSet<>();
			if (deposits != null) {
				appendSet.addAll(deposits);
			}
			appendSet.add(depositProp);
			PreferenceManager.getDefaultSharedPreferences(activityContext).edit()
					.putStringSet("prefDeposits", appendSet).commit();
		}
	}

	/**
	 * Check if swipe settings is enabled.
	 *
	 * @param activityContext the context
	 * @return true if swipe settings is enabled
	 */
	public static boolean isSwipeSettingsEnabled(Context activityContext) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		return isSwipeSettingsEnabled(activityContext, settings);
	}

	/**
	 * Toggle boolean preference with given setting key resource id.
	 *
	 * @param context          the context
	 * @param settingKeyResId  the setting key resource id
	 * @return new boolean value
	 */
	@SuppressLint("ApplySharedPref")
	public static boolean toggleBooleanPreference(Context context, int settingKeyResId) {
		// Finds the default by scanning R.string for the field whose value equals the given ID,
		// then reading R.bool.<lowercased field name>_default. Any exception, such as a missing
		// default field, stops the scan and leaves the default false. The stored value (or that
		// default) is inverted and committed. For example, an unset key with a default of true
		// becomes false, and false is returned.
		Resources resources = context.getResources();
		boolean enabled = false;
		Field[] declaredFields = R.string.class.getDeclaredFields();
		for (Field field : declaredFields) {
			try {
				// The fields are static, so getInt(null) reads each resource ID.
				if (field.getInt(null) == settingKeyResId) {
					final Field defaultsCalculationField = R.bool.class.getDeclaredField(
							field.getName().toLowerCase(Locale.GERMAN) + "_default");
					enabled = resources.getBoolean(defaultsCalculationField.getInt(null));
					break;
				}
			} catch (Exception pE) {
				Log.d("info1", "", pE);
				break;
			}
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		enabled = !preferences.getBoolean(context.getString(settingKeyResId), enabled);
		preferences.edit().putBoolean(context.getString(settingKeyResId), enabled).commit();
		return enabled;
	}

	/**
	 * Check if swipe settings is enabled.
	 *
	 * @param activityContext the context
	 * @param settings        the preferences from which to read
	 * @return true if swipe settings is enabled
	 */
	public static boolean isSwipeSettingsEnabled(Context activityContext, SharedPreferences settings) {
		// Uses the bool resource default when the key was never stored.
		return settings.getBoolean(activityContext.getString(R.string.PREF_SWIPE_SETTINGS_ENABLED),
				activityContext.getResources().getBoolean(R.bool.pref_swipe_settings_enabled_default));
	}

	/**
	 * Appends the title to the success or the error builder, with ", " between titles; for
	 * example, "Units" then "Settings" gives "Units, Settings". importZip uses the two builders
	 * for its result toast.
	 */
	private static void appendToBuilder(boolean success, StringBuilder success1, StringBuilder error, String title) {
		StringBuilder builder = success ? success1 : error;
		if (builder.length() > 0) {
			builder.append(", ");
		}
		builder.append(title);
	}

	public static boolean shouldAskListDeletion(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns the bool resource default until setAskListDeletion stores a value.
		return settings.getBoolean(context.getString(R.string.PREF_ASK_FOR_DELETION_OF_SHOPPING_LIST),
				context.getResources().getBoolean(R.bool.pref_ask_for_deletion_of_shooping_list_default));
	}

	/**
	 * Clear deposit list completely.
	 *
	 * @param context the context
	 * @return if cleared
	 */
	public static boolean clearDeposits(Context context) {
		// Removes the whole deposit set with an asynchronous apply and always reports true.
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("prefDeposits").apply();
		return true;
	}

	/**
	 * Synchronized so that the index is not rebuilt concurrently. A non-null root replaces the
	 * index, and a null root drops it. In both cases the previous map is cleared first, so any
	 * caller still holding it from getCategoriesCache sees it empty.
	 */
	public static synchronized void setCategoryTree(CategoryNode root) {
		if (root != null) {
			if (categoriesCache != null) {
				categoriesCache.clear();
			}
			categoriesCache = CategoryNode.indexNodes(root);
		} else if (categoriesCache != null) {
			categoriesCache.clear();
			categoriesCache = null;
		}
	}

	/**
	 * Moves the items of the legacy single-list file "shoppingList.dat" into a new list with the
	 * default name. It saves that list, makes it current and sets the list order to its ID alone,
	 * replacing any previous order. The legacy file is then deleted, or scheduled for deletion at
	 * exit if deleting fails.
	 */
	private static ShoppingList createDefaultShoppingList(Context context) {
		ArrayList<ListItem> old = loadLegacyShoppingLists(context);
		ShoppingList currentDefault = new ShoppingList(context.getString(R.string.settings_category_default_name), 2,
				true, false, 0);
		if (!old.isEmpty()) {
			currentDefault.getItems().addAll(old);
		}
		saveShoppingList(context, currentDefault);

		setCurrentShoppingList(context, currentDefault);
		setShoppingListsOrder(context, currentDefault.getListId());

		File oldShoppingLists = context.getFileStreamPath("shoppingList.dat");
		if (!oldShoppingLists.delete()) {
			oldShoppingLists.deleteOnExit();
		}
		return currentDefault;
	}

	/**
	 * Removes both the data file and its backup, then removes the ID from the stored order. For
	 * example, deleting "b" from "a;b;c" gives "a;;c", which the ";;" replacement turns into
	 * "a;c".
	 */
	public static synchronized void deleteShoppingList(Context context, String listId) {
		File listFile = new File(context.getFilesDir(),
				"shoppingLists" + File.separator + listId + ".dat");
		if (listFile.isFile() && !listFile.delete()) {
			listFile.deleteOnExit();
		}
		File backupFile = new File(listFile + "_backup");
		if (backupFile.isFile() && !backupFile.delete()) {
			backupFile.deleteOnExit();
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String order = getShoppingListsOrder(context, sharedPreferences);
		order = order.replace(listId, "");
		order = order.replace(";;", ";");
		saveShoppingListsOrder(context, order, sharedPreferences);
	}

	/**
	 * Export all data to a zip file and open the distribution dialog.
	 *
	 * @param context Android activity context
	 */
	public static void exportBackup(Context context) {
		// delete old export file if exists
		File local = context.getFileStreamPath("valravo-export.zip");
		// A stale export from an earlier run is removed before the new zip is written.
		if (local.isFile()) {
			local.delete();
		}

		// The zip is written into the app's private files dir under the fixed export name.
		// try-with-resources closes it before the share step below.
		try (ZipOutputStream os = new ZipOutputStream(context.openFileOutput(local.getName(), Context.MODE_PRIVATE))) {
			for (String dataFilename : dataFileNames) {
				os.putNextEntry(new ZipEntry(dataFilename));
				// If a data file cannot be opened, the exception is only logged and the entry
				// already started stays empty; the next putNextEntry closes it.
				try (FileInputStream is = context.openFileInput(dataFilename)) {
					int length;
					byte[] buffer = new byte[10240];
					while ((length = is.read(buffer)) != -1) {
						os.write(buffer, 0, length);
					}
					os.closeEntry();
					os.flush();
				} catch (IOException pE) {
					pE.printStackTrace();
				}
			}
			// A bare "shoppingLists" entry is written first. ImportEntry.fromEntry skips names
			// ending in "shoppingLists", so this marker is never offered for import.
			os.putNextEntry(new ZipEntry("shoppingLists"));
			// Only main list files (containing "_ID_" and ending in ".dat") are exported; backups
			// are not.
			for (File file : (new File(context.getFilesDir(), "shoppingLists")).listFiles(
					(dir, name) -> name.contains("_ID_") && name.endsWith(".dat"))) {
				// Each list is loaded so that its toString can be used in the entry name. Lists
				// that fail to load are left out of the zip.
				ShoppingList shoppingList = loadShoppingList(context,
						file.getName().substring(0, file.getName().lastIndexOf(".dat")));
				if (shoppingList != null) {
					os.putNextEntry(new ZipEntry(
							"shoppingLists/" + shoppingList.toString() + "#;#;#" + file.getName()));
					try (FileInputStream is = new FileInputStream(file)) {
						int length;
						byte[] buffer = new byte[10240];
						while ((length = is.read(buffer)) != -1) {
							os.write(buffer, 0, length);
						}
						os.flush();
						os.closeEntry();
					} catch (IOException pE) {
						pE.printStackTrace();
					}
				}
			}
			os.closeEntry();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String unitsKey = context.getString(R.string.PREF_UNITS_LIST);
			// Units are exported as the raw joined string in UTF-8, which importZip decodes back
			// as UTF-8 and stores unchanged.
			String units = settings.getString(unitsKey, context.getString(R.string.pref_units_default));
			os.putNextEntry(new ZipEntry("units.dat"));
			os.write(units.getBytes(Charset.forName("UTF-8")));
			os.closeEntry();

			// Collects every R.string field whose name starts with "PREF_" and that has a matching
			// R.bool "<lowercased name>_default" field. For each one it stores the saved boolean,
			// or that default. Fields without such a bool field throw NoSuchFieldException and are
			// skipped.
			HashMap<String, Object> defaultsHashMap = new HashMap<>();
			// collect all boolean settings that have a default value
			Field[] declaredFields = R.string.class.getDeclaredFields();
			for (Field field : declaredFields) {
				if (field.getName().startsWith("PREF_") && !field.getName().equals(unitsKey)) {
					try {
						Field defaultsCalculationField = R.bool.class.getDeclaredField(
								field.getName().toLowerCase(Locale.GERMAN) + "_default");
						if (defaultsCalculationField != null) {
							// Static fields ignore the object passed to getInt, so these are plain
							// resource IDs.
							int prefNameResId = field.getInt(ShoppingDefaults.class);
							int prefValueResId = defaultsCalculationField.getInt(ShoppingDefaults.class);
							// The exported key is the resolved string text, matching the keys
							// under which the preferences are actually stored.
							String key = String.valueOf(context.getText(prefNameResId));
							defaultsHashMap.put(key,
									settings.getBoolean(key, context.getResources().getBoolean(prefValueResId)));
						}
					} catch (Exception pE) {
						// ignore
					}
				}
			}
			Properties properties = new Properties();
			Set<String> keySet = defaultsHashMap.keySet();
			for (String s : keySet) {
				// the units are exported separately
				if (!unitsKey.equals(s)) {
					Object object = defaultsHashMap.get(s);
					if (object != null) {
						// Each value is written as "<class name>#:#:#<value>", for example
						// "java.lang.Boolean#:#:#true". importZip splits on this separator and
						// picks the editor method by the class name.
						properties.setProperty(s, object.getClass().getName() + "#:#:#" + object);
					}
				}
			}
			os.putNextEntry(new ZipEntry("preferences.dat"));
			properties.store(os, "ValraVo settings");
			os.closeEntry();

			os.flush();
		} catch (IOException pE) {
			pE.printStackTrace();
			// an incomplete backup is not offered
			local.delete();
			Toast.makeText(context, R.string.toast_backup_failed, Toast.LENGTH_LONG).show();
		}

		// open the distribution dialog with the just exported zip file
		if (local.isFile()) {
			// The zip is shared as a FileProvider content URI with read permission, because a raw
			// private file path would not be readable by other apps.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			Uri uri = FileProvider.getUriForFile(context, "com.valravo.fileprovider", local);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.setType("application/zip");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// grantUriPermission is also needed for KitKat and below
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				// Each activity that can handle the share gets an explicit grant;
				// revokeExportPermission withdraws it later.
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			Intent chooser = Intent.createChooser(shareIntent, context.getText(R.string.title_send_backup_add));
			// Starting an activity from a non-activity context requires a new task, and callers
			// may pass such a context.
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The chooser opens only when both it and the underlying share intent resolve;
			// otherwise the user gets the "no export activity" toast.
			if (chooser.resolveActivity(context.getPackageManager()) != null
					&& shareIntent.resolveActivity(context.getPackageManager()) != null) {
				try {
					context.startActivity(chooser);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(context, R.string.toast_no_export_activity, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, R.string.toast_no_export_activity, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Returns the live shared index rather than a copy. When no index is set, a new empty map is
	 * returned, so callers never get null, but anything put into that map is not kept.
	 */
	public static HashMap<NodeData, CategoryNode> getCategoriesCache() {
		if (categoriesCache == null) {
			return new HashMap<>(0);
		} else {
			return categoriesCache;
		}
	}

	/**
	 * Temporarily allows disk reads under StrictMode and restores the previous thread policy in
	 * finally. Synchronized with the other list load, save and delete methods.
	 */
	public static synchronized ArrayList<ShoppingList> loadShoppingLists(Context context) {
		ThreadPolicy old = StrictMode.allowThreadDiskReads();
		try {
			String shoppingListsOrder = getShoppingListsOrder(context);
			File file = new File(context.getFilesDir(), "shoppingLists");
			ArrayList<ShoppingList> result = new ArrayList<>();
			File[] dataFiles = file.listFiles(
					(dir, name) -> name.contains("_ID_") && name.endsWith(".dat"));
			File[] backupFiles = file.listFiles((dir, name) -> name.contains("_ID_")
					&& name.endsWith(".dat_backup"));
			// When the counts differ, backups without a matching data file are added, so a list
			// whose only file is its backup still loads. For example, data [a.dat] with backups
			// [a.dat_backup, b.dat_backup] drops a.dat_backup, because its name contains "a.dat",
			// and yields [a.dat, b.dat_backup].
			if (dataFiles != null && backupFiles != null && dataFiles.length != backupFiles.length) {
				ArrayList<File> files2 = new ArrayList<>();
				files2.addAll(Arrays.asList(dataFiles));
				ArrayList<File> files3 = new ArrayList<>();
				files3.addAll(Arrays.asList(backupFiles));
				for (File file1 : dataFiles) {
					String name = file1.getName();
					for (int i2 = files3.size() - 1; i2 >= 0; i2--) {
						File file2 = files3.get(i2);
						if (file2.getName().contains(name)) {
							files3.remove(i2);
							break;
						}
					}
				}
				files2.addAll(files3);
				dataFiles = files2.toArray(new File[files2.size()]);
			}
			File[] files = dataFiles;
			if (files != null) {
				// order files according to shopping lists order setting
				Arrays.sort(files, (lhs, rhs) -> {
					// Cutting at the last ".dat" yields the list ID for both ".dat" and
					// ".dat_backup" names, and its index in the order string gives the sort
					// position.
					int lhsPos = shoppingListsOrder.indexOf(lhs.getName().substring(0,
							lhs.getName().toLowerCase(Locale.GERMAN).lastIndexOf(".dat")));
					int rhsPos = shoppingListsOrder.indexOf(rhs.getName().substring(0,
							rhs.getName().toLowerCase(Locale.GERMAN).lastIndexOf(".dat")));
					if (lhsPos != -1 && rhsPos != -1) {
						// if both elements are within the order keep their positions in the order string
						return lhsPos < rhsPos ? -1 : 1;
					} else if (lhsPos == -1 && rhsPos != -1) {
						// if only rhsPos in order move lhsPos down
						return 1;
					} else if (lhsPos != -1 && rhsPos == -1) {
						// if only lhsPos in order move lhsPos up
						return -1;
					} else {
						// Lists missing from the order are sorted by file name after all listed
						// ones.
						return lhs.getName().compareTo(rhs.getName());
					}
				});
			}
			if (files != null) {
				StringBuilder builder = new StringBuilder();
				for (File f : files) {
					// loadShoppingList picks the data file or its backup on its own, so a
					// backup-only list loads here too.
					String listId = f.getName().substring(0, f.getName().lastIndexOf(".dat"));
					ShoppingList shoppingList = loadShoppingList(context, listId);
					if (shoppingList != null) {
						result.add(shoppingList);
						builder.append(shoppingList.getListId()).append(";");
					}
				}
				// When no order is stored yet, the loaded IDs become the order, with the trailing
				// ";" removed; for example, "a;b;" is stored as "a;b".
				if (shoppingListsOrder.trim().isEmpty() && builder.toString().trim().length() > 0) {
					builder.delete(builder.length() - 1, builder.length());
					setShoppingListsOrder(context, builder.toString());
				}
			}
			return result;
		} finally {
			StrictMode.setThreadPolicy(old);
		}
	}

	private static String getCurrentListId(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no current list was ever stored, which getCurrentShoppingList treats
		// as a first start.
		return sharedPreferences.getString(context.getString(R.string.CURRENT_SHOPPING_LIST_ID), null);
	}

	/**
	 * Reads the category tree from "categoriesList.dat", or from its backup when the main file is
	 * missing or unreadable. When neither can be read, it builds an example tree, writes it and
	 * returns it.
	 */
	public static CategoryNode loadCategories(Context context) {
		ThreadPolicy old = StrictMode.allowThreadDiskReads();
		CategoryNode map = null;
		try {
			File file = new File(context.getFilesDir(), "categoriesList.dat");
			File fileBackup = new File(file + "_backup");
			if (!file.isFile() && fileBackup.isFile()) {
				file = fileBackup;
			}
			if (file.isFile()) {
				// openFileInput opens by name in the files dir, which is where both the main file
				// and its backup live.
				try (ObjectInputStream objectStream = new ObjectInputStream(context.openFileInput(file.getName()))) {
					map = readCategories(context, objectStream);
				} catch (IOException pE) {
					// try the backup file
					if (fileBackup.isFile() && !file.equals(fileBackup)) {
						boolean restore = true;
						try (ObjectInputStream objectStream = new ObjectInputStream(
								context.openFileInput(fileBackup.getName()))) {
							map = readCategories(context, objectStream);
						} catch (IOException pE2) {
							restore = false;
						} finally {
							// Once the backup reads cleanly, the broken main file is deleted and
							// the backup is renamed into its place.
							if (restore && (!file.isFile() || file.delete())) {
								fileBackup.renameTo(file);
							}
						}
					}
				}
			}
		} finally {
			StrictMode.setThreadPolicy(old);
		}
		// The example tree has Food and Household under the root, each with two shop children, and
		// colors set on some nodes. It is written to disk so that the next load reads it from the
		// file.
		if (map == null) {
			CategoryNode root = new CategoryNode(null,
					new NodeData(context.getString(R.string.settings_category_default_name)));
			CategoryNode food = root.getOrAddChild(
					new NodeData(context.getString(R.string.settings_category_food_name)));
			CategoryNode.setItemColor(food, ContextCompat.getColor(context, R.color.category_example_1));
			CategoryNode household = root.getOrAddChild(
					new NodeData(context.getString(R.string.settings_category_household_name)));
			CategoryNode.setItemColor(household, ContextCompat.getColor(context, R.color.category_example_2));
			CategoryNode.setItemColor(
					food.getOrAddChild(new NodeData(context.getString(R.string.settings_category_shop_one_name))),
					Color.BLUE);
			food.getOrAddChild(
					new NodeData(context.getString(R.string.settings_category_shop_two_name)));
			household.getOrAddChild(new NodeData(context.getString(R.string.settings_category_shop_one_name)));
			CategoryNode.setItemColor(
					household.getOrAddChild(new NodeData(context.getString(R.string.settings_category_shop_two_name))),
					ContextCompat.getColor(context, R.color.category_example_sub_2));
			writeCategories(context, root);
			map = root;
		}
		return map;
	}

	/**
	 * Returns the deposits sorted; when none are stored, the result is an empty array.
	 */
	public static String[] getDeposits(Context context) {
		String[] result = new String[0];
		final Set<String> deposits = PreferenceManager.getDefaultSharedPreferences(context)
				.getStringSet("prefDeposits", null);
		if (deposits != null && !deposits.isEmpty())
			result = deposits.toArray(new String[deposits.size()]);
		Arrays.sort(result);
		return result;
	}

	/**
	 * The root name is always replaced by the localized default name, so the name stored in the
	 * file never shows.
	 */
	private static CategoryNode readCategories(Context context, ObjectInputStream inputStream) throws IOException {
		CategoryNode map;
		map = new CategoryNode(null, inputStream);
		map.getData().setName(context.getString(R.string.settings_category_default_name));
		return map;
	}

	/**
	 * Reads from the default preferences via the two-argument overload.
	 */
	public static String getDesign(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return getDesign(context, settings);
	}

	/**
	 * Also removes any leftover export zip. Resolution order: with no stored ID, a default list is
	 * created; otherwise the stored list is loaded. If that fails, the first loadable list becomes
	 * current. If there is none, a default list is created.
	 */
	public static ShoppingList getCurrentShoppingList(Context context) {
		ThreadPolicy old = StrictMode.allowThreadDiskReads();
		try {
			File local = context.getFileStreamPath("valravo-export.zip");
			if (local.isFile()) {
				local.delete();
			}
			ShoppingList currentList = null;
			String currentId = getCurrentListId(context);
			if (currentId == null) {
				currentList = createDefaultShoppingList(context);
			} else {
				currentList = loadShoppingList(context, currentId);
				if (currentList == null) {
					// try to load any other list
					ArrayList<ShoppingList> lists = loadShoppingLists(context);
					if (!lists.isEmpty()) {
						for (ShoppingList list : lists) {
							if (list != null) {
								setCurrentShoppingList(context, list);
								currentList = list;
								break;
							}
						}
					}
					if (currentList == null) {
						currentList = createDefaultShoppingList(context);
					}
				}
			}
			return currentList;
		} finally {
			StrictMode.setThreadPolicy(old);
		}
	}

	public static String getDesign(Context context, SharedPreferences settings) {
		// Falls back to defaultDesign when no design was ever saved.
		return settings.getString(context.getString(R.string.PREF_DESIGN), SettingsHelper.defaultDesign);
	}

	public static ArrayList<ListItem> loadShoppingItems(Context context) {
		// Uses readItemsFile, which also handles the backup fallback.
		return readItemsFile(context, "shoppingItems.dat");
	}

	/**
	 * Check if the question for the given dont ask again enum should not be asked again.
	 *
	 * @param context         Android activity context
	 * @param dontAskAgainEnum type of action to ask about
	 * @return if the question should not be asked again
	 */
	public static boolean isDialogSuppressed(Context context, int dontAskAgainEnum) {
		// Reads the same composed key that setDialogSuppressed writes, with the bool resource as
		// the default.
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(R.string.PREF_DONT_ASK_AGAIN) + "_" + dontAskAgainEnum,
						context.getResources().getBoolean(R.bool.pref_dont_ask_again_default));
	}

	/**
	 * Returns null when neither the list file nor its backup exists, or when both fail to read.
	 */
	public static synchronized ShoppingList loadShoppingList(Context context, String listId) {
		ShoppingList map = null;
		ThreadPolicy old = StrictMode.allowThreadDiskReads();
		try {
			File file = new File(context.getFilesDir(),
					"shoppingLists" + File.separator + listId + ".dat");
			File fileBackup = new File(file + "_backup");
			if (!file.isFile() && fileBackup.isFile()) {
				file = fileBackup;
			}
			if (file.isFile()) {
				try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file))) {
					map = new ShoppingList(inputStream);
				} catch (IOException pE) {
					// try the backup file
					if (fileBackup.isFile() && !fileBackup.equals(file)) {
						boolean restore = true;
						try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(fileBackup))) {
							map = new ShoppingList(inputStream);
						} catch (IOException pE2) {
							restore = false;
						} finally {
							// After a clean backup read, the unreadable main file is deleted and
							// the backup takes its place, so no backup remains until the next
							// save.
							if (restore && (!file.isFile() || file.delete())) {
								fileBackup.renameTo(file);
							}
						}
					}
				}
			}
		} finally {
			StrictMode.setThreadPolicy(old);
		}
		return map;
	}

	public static String getShoppingListsOrder(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Reads from the default preferences via the private overload.
		return getShoppingListsOrder(context, sharedPreferences);
	}

	/**
	 * File layout: an int format version, an int count, then that many ListItems, as saveItemsFile
	 * writes them. Items read before an error stay in the list, which is why readItemsFile clears
	 * it before retrying.
	 */
	private static void readItems(Context context, ObjectInputStream inputStream, ArrayList<ListItem> list)
			throws IOException {
		// skip the format version
		inputStream.readInt();
		int count = inputStream.readInt();
		for (int i = 0; i < count; i++) {
			list.add(new ListItem(inputStream));
		}
	}

	/**
	 * Loads and returns the shopping lists order setting.
	 *
	 * @param context Android activity context
	 * @param sharedPreferences the preferences from which to read the shoppings lists order
	 * @return string with the order of shopping lists
	 */
	private static String getShoppingListsOrder(Context context, SharedPreferences sharedPreferences) {
		// Falls back to the pref_shopping_lists_default string resource when no order is stored.
		return sharedPreferences.getString(context.getString(R.string.PREF_SHOPPING_LISTS_ORDER),
				context.getResources().getString(R.string.pref_shopping_lists_default));
	}

	/**
	 * Shared reader for the item catalogue and the legacy list file. It returns an empty list when
	 * neither the file nor its backup exists or can be read.
	 */
	private static ArrayList<ListItem> readItemsFile(Context context, String file) {
		ArrayList<ListItem> items = new ArrayList<>();
		ThreadPolicy old = StrictMode.allowThreadDiskReads();
		try {
			File dataFile = new File(context.getFilesDir(), file);
			File dataFileBackup = new File(dataFile + "_backup");
			if (!dataFile.isFile() && dataFileBackup.isFile()) {
				dataFile = dataFileBackup;
			}
			if (dataFile.isFile()) {
				try (ObjectInputStream inputStream = new ObjectInputStream(
						context.openFileInput(dataFile.getName()))) {
					readItems(context, inputStream, items);
				} catch (IOException pE) {
					// try the backup file, without the items read before the error
					if (dataFileBackup.isFile() && !dataFileBackup.equals(dataFile)) {
						items.clear();
						boolean readError = false;
						try (ObjectInputStream inputStream = new ObjectInputStream(
								context.openFileInput(dataFileBackup.getName()))) {
							readItems(context, inputStream, items);
						} catch (IOException pE2) {
							readError = true;
						}
						// The backup is promoted only when it read without error and any main file
						// could be removed.
						if (!readError && (!dataFile.isFile() || dataFile.delete())) {
							dataFileBackup.renameTo(dataFile);
						}
					}
				}
			}
		} finally {
			StrictMode.setThreadPolicy(old);
		}
		return items;
	}

	/**
	 * Splits the stored string on the same separator that setUnits and exportBackup use. The
	 * resource default is used when no units are stored.
	 */
	public static ArrayList<String> getUnits(Context activityContext) {
		ArrayList<String> units = new ArrayList<>();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
		String unitString = settings.getString(activityContext.getString(R.string.PREF_UNITS_LIST),
				activityContext.getString(R.string.pref_units_default));
		units.addAll(Arrays.asList(unitString.split("#;#;#")));
		return units;
	}

	/**
	 * Deletes any stale export zip, then reads the legacy single-list file, which has the same
	 * layout as the item catalogue.
	 */
	private static ArrayList<ListItem> loadLegacyShoppingLists(Context context) {
		File local = context.getFileStreamPath("valravo-export.zip");
		if (local.isFile()) {
			local.delete();
		}
		return readItemsFile(context, "shoppingList.dat");
	}

	public static String getWidgetListId(Context context, int widgetId) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Widgets without their own stored list follow the current list ID, which may be null.
		return sharedPreferences.getString(
				widgetId + "_" + context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_ID), getCurrentListId(context));
	}

	/**
	 * Counterpart of the per-package grants in exportBackup. Any exception while building the URI
	 * or revoking it is ignored.
	 */
	public static void revokeExportPermission(Context context) {
		// revoke the permission granted on KitKat and below
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			try {
				File local = context.getFileStreamPath("valravo-export.zip");
				context.revokeUriPermission(
						FileProvider.getUriForFile(context, "com.valravo.fileprovider", local),
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (Exception pE) {
				// do nothing
			}
		}
	}

	/**
	 * Checks whether this is a double click on the widget in the given time period.
	 *
	 * @param context   the context
	 * @param widgetId  the widget id
	 * @param itemIndex the position of the tapped item
	 * @return boolean that is true when the given click was a double click
	 */
	public static boolean isWidgetDoubleClick(Context context, int widgetId, int itemIndex) {
		// Returns true only when the stored click was on the same item and lies within the system
		// double-tap timeout. For example, with a stored "4_<t>" and a 300 ms timeout, tapping
		// item 4 at t+200 returns true, while tapping item 5 returns false. An unparseable stored
		// value counts as no double click.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefKey = context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_CLICK_LAST) + "_" + widgetId;
		String lastClicked = preferences.getString(prefKey, null);
		if (lastClicked != null) {
			String[] lastClickedSplit = lastClicked.split("_");
			try {
				int lastClickItemIndex = Integer.parseInt(lastClickedSplit[0]);
				if (lastClickItemIndex == itemIndex) {
					long lastClickMillis = Long.parseLong(lastClickedSplit[1]);
					// return true if the last click was not longer ago than the double tap time out
					if (lastClickMillis + ViewConfiguration.getDoubleTapTimeout() > System.currentTimeMillis()) {
						return true;
					}
				}
			} catch (NumberFormatException ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Writes the category tree with the same backup rotation as the other writers. On failure the
	 * backup is restored.
	 */
	public static void writeCategories(Context context, CategoryNode node) {
		// write categories to file
		File file = new File(context.getFilesDir(), "categoriesList.dat");
		File fileBackup = new File(file + "_backup");
		ObjectOutputStream outputStream = null;
		try {
			// The current file becomes the backup only when no old backup exists or the old one
			// could be deleted.
			if (file.isFile() && (!fileBackup.isFile() || fileBackup.delete())) {
				file.renameTo(fileBackup);
			}
			outputStream = new ObjectOutputStream(context.openFileOutput("categoriesList.dat", Context.MODE_PRIVATE));
			node.write(outputStream);
		} catch (IOException pE) {
			if (outputStream != null) {
				try {
					outputStream.flush();
				} catch (IOException pE1) {
					// do nothing
				}
				try {
					outputStream.close();
				} catch (IOException pE1) {
					// do nothing
				}
			}
			// On a write error, the partly written file is replaced by the previous version kept
			// as the backup.
			if (fileBackup.isFile() && (!file.isFile() || file.delete())) {
				fileBackup.renameTo(file);
			}
			return;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
				} catch (IOException pE1) {
					// do nothing
				}
				try {
					outputStream.close();
				} catch (IOException pE1) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Checks whether the widget was touched recently.
	 *
	 * @param context  the context
	 * @param widgetId the widget id
	 * @return boolean that is true when the widget was touched recently
	 */
	public static boolean isWidgetEditModeRecent(Context context, int widgetId) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefKey = context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_EDIT_MODE_ENABLED_LAST) + "_" + widgetId;
		// With nothing stored, the integer resource default is used as the last time.
		int defaultDate = context.getResources().getInteger(R.integer.pref_widget_shopping_list_edit_mode_enabled_last_default);
		long lastClickMillis = preferences.getLong(prefKey, defaultDate);
		// return true if the last click was not longer ago than three seconds
		return lastClickMillis + 3000 > System.currentTimeMillis();
	}

	@SuppressLint("ApplySharedPref")
	public static void setCurrentShoppingList(Context context, ShoppingList currentShoppingList) {
		// A null list is ignored, so the stored current ID stays unchanged.
		if (currentShoppingList != null) {
			String id = currentShoppingList.getListId();
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(context.getString(R.string.CURRENT_SHOPPING_LIST_ID), id)
					.commit();
		}
	}

	/**
	 * Checks whether the double click pick info should be shown.
	 *
	 * @param context the context
	 * @return boolean that is true when the info has not been shown yet
	 */
	public static boolean shouldShowDoubleClickPickInfo(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefKey = context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_DOUBLE_CLICK_PICK_INFO_SHOWN);
		boolean defaultValue = context.getResources().getBoolean(R.bool.pref_widget_shopping_list_doube_click_pick_info_shown_default);
		boolean alreadyShown = preferences.getBoolean(prefKey, defaultValue);
		// The info is due while the stored flag, or its resource default, is false.
		return !alreadyShown;
	}

	@SuppressLint("ApplySharedPref")
	public static void setCurrentListId(Context context, String id) {
		// Unlike setCurrentShoppingList, the ID is stored as given; putString with null removes
		// the key, after which getCurrentShoppingList creates a default list.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.CURRENT_SHOPPING_LIST_ID), id)
				.commit();
	}

	/**
	 * Check if we should show the widget edit mode info.
	 *
	 * @param context the context
	 * @return if we should show info
	 */
	public static boolean shouldShowEditModeInfo(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String prefKey = context.getString(R.string.PREF_WIDGET_SHOPPING_LIST_EDIT_MODE_INFO_SHOWN);
		boolean defaultValue = context.getResources().getBoolean(R.bool.pref_widget_shopping_list_edit_mode_enabled_info_shown_default);
		boolean alreadyShown = preferences.getBoolean(prefKey, defaultValue);
		// The info is due while the stored flag, or its resource default, is false.
		return !alreadyShown;
	}

	/**
	 * Save the given shopping items to the file.
	 *
	 * @param context          the context
	 * @param shoppingProducts the list of shopping items
	 */
	public static synchronized void saveShoppingItems(Context context, ArrayList<ListItem> shoppingProducts) {
		// Synchronized, like the list methods, so that writes to the catalogue file do not
		// interleave.
		saveItemsFile(context, shoppingProducts, "shoppingItems.dat");
	}

	/**
	 * Opens the system picker for openable zip documents; the chosen URI arrives in the launcher's
	 * result callback.
	 */
	public static void openImportPicker(ActivityResultLauncher<Intent> launcher) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/zip");
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		launcher.launch(intent);
	}

	/**
	 * Writes format version 1, the count and each item, after rotating the current file to the
	 * backup.
	 */
	private static synchronized void saveItemsFile(Context context, ArrayList<ListItem> shoppingProducts,
			String productsFileName) {
		// write shopping items to file
		File targetFile = new File(context.getFilesDir(), productsFileName);
		File targetFileBackup = new File(targetFile + "_backup");
		boolean failedSaving = false;
		ObjectOutputStream outputStream = null;
		try {
			if (targetFile.isFile() && (!targetFileBackup.isFile() || targetFileBackup.delete())) {
				targetFile.renameTo(targetFileBackup);
			}
			outputStream = new ObjectOutputStream(context.openFileOutput(productsFileName, Context.MODE_PRIVATE));
			outputStream.writeInt(1);
			outputStream.writeInt(shoppingProducts.size());
			for (ListItem item : shoppingProducts) {
				item.writeTo(outputStream);
			}
		} catch (IOException pE) {
			failedSaving = true;
			pE.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
				} catch (IOException pE1) {
					// ignore
				}
				try {
					outputStream.close();
				} catch (IOException pE1) {
					// do nothing
				}
			}
			// delete and revert backup
			if (failedSaving && targetFileBackup.isFile() && targetFile.isFile() && targetFile.delete()) {
				targetFileBackup.renameTo(targetFile);
			}
		}
	}

	/**
	 * Acts only on names ending in ".zip". Recognised entries are listed in a non-cancelable
	 * multi-choice dialog, and the chosen entries are imported when OK is pressed. The ZipFile
	 * stays open until one of the buttons closes it.
	 */
	public static void importZip(final ValraVo activity, File file) {
		if (file.getName().toLowerCase(Locale.GERMAN).endsWith(".zip")) {
			ZipFile zipFile;
			try {
				zipFile = new ZipFile(file);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				final ArrayList<ImportEntry> contents = new ArrayList<>();
				while (entries.hasMoreElements()) {
					ImportEntry importEntry = ImportEntry.fromEntry(entries.nextElement());
					if (importEntry != null) {
						contents.add(importEntry);
					}
				}
				AlertDialog.Builder builder = CompatUtils.newAlertDialogBuilder(activity);
				builder.setCancelable(false);
				final ArrayList<Integer> selected = new ArrayList<>();
				if (contents.isEmpty()) {
					builder.setMessage(activity.getString(R.string.title_import_no_data));
				} else {
					builder.setTitle(activity.getString(R.string.title_import_selection));
					String[] labels = new String[contents.size()];
					for (int i = 0; i < labels.length; i++) {
						ImportEntry entry = contents.get(i);
						labels[i] = entry.describe(activity);
					}
					// Indexes are kept in the order they were checked, and that order determines
					// the import order.
					DialogInterface.OnMultiChoiceClickListener clickListener = (dialog, which, isChecked) -> {
						if (isChecked && !selected.contains(which)) {
							selected.add(which);
						} else if (!isChecked) {
							// The cast makes remove work by value; with a plain int it would
							// remove by position.
							selected.remove((Integer) which);
						}
					};
					builder.setMultiChoiceItems(labels, null, clickListener);
					builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
						if (zipFile != null) {
							try {
								zipFile.close();
							} catch (IOException pE) {
								pE.printStackTrace();
							}
						}
					});
				}
				//noinspection ConstantConditions
				builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					if (!selected.isEmpty()) {
						StringBuilder success = new StringBuilder();
						StringBuilder error = new StringBuilder();
						String order = SettingsHelper.getShoppingListsOrder(activity);
						StringBuilder newOrder = new StringBuilder(order);
						boolean reloadLists = false;
						for (Integer index : selected) {
							ImportEntry entry = contents.get(index);
							String title = null;
							boolean imported = false;
							try {
								InputStream inputStream = zipFile.getInputStream(entry.entry);
								// units.dat and preferences.dat are plain bytes without an object stream header.
								try (ObjectInputStream objectStream = entry.entry.getName().matches("(units|preferences)\\.dat") ? null : new ObjectInputStream(inputStream)) {
									if ("units.dat".equals(entry.entry.getName())) {
										title = entry.describe(activity);
										byte[] buffer = new byte[10240];
										try (ByteArrayOutputStream unitsBytes = new ByteArrayOutputStream()) {
											int read;
											while ((read = inputStream.read(buffer)) != -1) {
												unitsBytes.write(buffer, 0, read);
											}
											unitsBytes.flush();
											// An empty units entry writes nothing and is reported
											// as an error.
											if (unitsBytes.size() > 0) {
												Editor editor = PreferenceManager.getDefaultSharedPreferences(activity)
														.edit();
												String unitsString = activity.getString(R.string.PREF_UNITS_LIST);
												byte[] bytes = unitsBytes.toByteArray();
												String finalString = new String(bytes, "UTF-8");
												editor.putString(unitsString, finalString);
												imported = editor.commit();
											}
										}
									} else if ("preferences.dat".equals(entry.entry.getName())) {
										title = entry.describe(activity);
										Properties properties = new Properties();
										properties.load(inputStream);
										if (!properties.isEmpty()) {
											Editor editor =
													PreferenceManager.getDefaultSharedPreferences(activity).edit();
											int count = 0;
											Set<Object> objectSet = properties.keySet();
											for (Object obj : objectSet) {
												if (obj instanceof String) {
													String string = properties.getProperty((String) obj);
													if (string != null && string.contains("#:#:#")) {
														String[] split = string.split("#:#:#");
														// Values without exactly two parts are skipped; for
														// example, "java.lang.String#:#:#" splits into one
														// part, because split drops trailing empty strings.
														if (split.length == 2) {
															if (String.class.getName().equals(split[0])) {
																if (!activity.getString(
																		R.string.PREF_SHOPPING_LISTS_ORDER)
																		.equals(obj)) {
																	// the shopping lists order is not imported
																	editor.putString((String) obj, split[1]);
																	count++;
																}
															} else if (Boolean.class.getName().equals(split[0])) {
																// false values of the info shown flags are not imported
																if (Boolean.valueOf(split[1]) ||
																		(!activity.getString(
																				R.string.PREF_RATING_INFO_SHOWN)
																				.equals(obj)
																		&& !activity.getString(
																				R.string.PREF_DONATION_INFO_SHOWN)
																				.equals(obj)
																		&& !activity.getString(
																				R.string.PREF_HELP_SHOWN)
																		.equals(obj)
																		&& !activity.getString(
																				R.string.PREF_UPDATE_INFO_SHOWN)
																		.equals(obj))) {
																	editor.putBoolean((String) obj,
																			Boolean.valueOf(split[1]));
																	count++;
																}
															} else if (Integer.class.getName().equals(split[0])) {
																editor.putInt((String) obj, Integer.valueOf(split[1]));
																count++;
															} else if (Long.class.getName().equals(split[0])) {
																editor.putLong((String) obj, Long.valueOf(split[1]));
																count++;
															} else if (Float.class.getName().equals(split[0])) {
																editor.putFloat((String) obj,
																		Float.valueOf(split[1]));
																count++;
															}
														}
													}
												}
											}
											// The activity refreshes only when at least one value
											// was written and the commit succeeded.
											if (count > 0 && editor.commit()) {
												imported = true;
												activity.refreshFromSettings();
											}
										}
									} else if ("categoriesList.dat".equals(entry.entry.getName())) {
										title = entry.describe(activity);
										CategoryNode map = readCategories(activity, objectStream);
										if (map != null) {
											// writeCategories rotates the existing categories file
											// to its backup before writing the imported tree.
											writeCategories(activity, map);
											activity.reloadCurrentList(true, true);
											imported = true;
										}
									} else if ("shoppingItems.dat".equals(entry.entry.getName())) {
										title = entry.describe(activity);
										ArrayList<ListItem> shoppingItems = new ArrayList<>();
										readItems(activity, objectStream, shoppingItems);
										// An empty catalogue is not saved and is reported as an
										// error.
										if (!shoppingItems.isEmpty()) {
											saveShoppingItems(activity, shoppingItems);
											imported = true;
										}
									} else if (entry.entry.getName().trim().startsWith("shoppingLists") &&
											!entry.entry.getName().trim().endsWith("shoppingLists")) {
										title = entry.describe(activity);
										ShoppingList shoppingList = new ShoppingList(objectStream);
										// A list ID that would not resolve to a file directly
										// inside the shoppingLists folder is rejected as a failed
										// entry.
										if (!isListFileInFolder(activity, shoppingList.getListId())) {
											throw new IOException("Invalid shopping list id");
										}
										// The ID is appended only to a non-empty order. With an
										// empty order, loadShoppingLists rebuilds the order from
										// the files.
										if (newOrder.length() > 0 && !newOrder.toString().contains(shoppingList.getListId())) {
											newOrder.append(';').append(shoppingList.getListId());
										}
										saveShoppingList(activity, shoppingList);
										reloadLists = true;
										imported = true;
									} else if ("shoppingList.dat".equals(entry.entry.getName())) {
										title = entry.describe(activity);
										// A legacy single-list entry becomes a new list with the
										// default name, and that list is made current.
										ShoppingList oldShoppingList = new ShoppingList(activity.getString(R.string.settings_category_default_name), 5000, false, false, 0);
										ArrayList<ListItem> listItems = oldShoppingList.getItems();
										readItems(activity, objectStream, listItems);
										if (!listItems.isEmpty()) {
											if (newOrder.length() > 0 && !newOrder.toString().contains(oldShoppingList.getListId())) {
												newOrder.append(';').append(oldShoppingList.getListId());
											}
											saveShoppingList(activity, oldShoppingList);
											setCurrentShoppingList(activity, oldShoppingList);
											reloadLists = true;
											imported = true;
										}
									}
								}
							} catch (IOException pE1) {
								pE1.printStackTrace();
							}
							if (title != null) {
								appendToBuilder(imported, success, error, title);
							}
						}
						// The merged order is saved before the activity reloads its lists, so the
						// reload sees the imported lists in that order.
						if (reloadLists) {
							if (newOrder.length() > 0) {
								SettingsHelper.setShoppingListsOrder(activity, newOrder.toString());
							}
							activity.resetShoppingLists(true, true);
						}
						// The toast reads "<success label> A, B", with "<error label> C" on a
						// second line when some entries failed.
						StringBuilder text = new StringBuilder();
						if (success.length() > 0) {
							text.append(activity.getString(R.string.text_import_success_success))
									.append(" ")
									.append(success);
						}
						if (error.length() > 0) {
							if (text.length() > 0) {
								text.append("\n");
							}
							text.append(activity.getString(R.string.text_import_success_error))
									.append(" ")
									.append(error);
						}
						if (text.length() > 0) {
							Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
						}
					}
					// Runs in both the empty and the non-empty case, so OK always releases the
					// zip.
					if (zipFile != null) {
						try {
							zipFile.close();
						} catch (IOException pE) {
							pE.printStackTrace();
						}
					}
				});
				builder.show();
			} catch (ZipException pE) {
				pE.printStackTrace();
				Toast.makeText(activity, R.string.toast_import_failed, Toast.LENGTH_LONG).show();
			} catch (IOException pE) {
				pE.printStackTrace();
				Toast.makeText(activity, R.string.toast_import_failed, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Writes one list to "shoppingLists/<id>.dat" with backup rotation. A null ID, or an ID that
	 * would place the file outside that folder, results in nothing being written.
	 */
	public static synchronized void saveShoppingList(Context context, ShoppingList currentShoppingList) {
		// write the shopping list to its file
		StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
		try {
			if (!isListFileInFolder(context, currentShoppingList.getListId())) {
				return;
			}
			File file = new File(context.getFilesDir(),
					"shoppingLists" + File.separator + currentShoppingList.getListId() + ".dat");
			File fileBackup = new File(file + "_backup");
			// The first save creates the folder. No file can exist there yet, so there is nothing
			// to move to the backup.
			if (!file.getParentFile().isDirectory()) {
				file.getParentFile().mkdirs();
			} else if (file.isFile() && (!fileBackup.isFile() || fileBackup.delete())) {
				file.renameTo(fileBackup);
			}
			try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(file))) {
				currentShoppingList.write(stream);
			} catch (IOException pE) {
				// On a write error the previous version is restored from the backup.
				if (fileBackup.isFile() && (!file.isFile() || file.delete())) {
					fileBackup.renameTo(file);
				}
			}
		} finally {
			StrictMode.setThreadPolicy(old);
		}
	}

	/**
	 * Canonicalizing resolves ".." segments and links. For example, "a_ID_1" gives the
	 * shoppingLists folder as parent and true, while "sub/a" gives shoppingLists/sub and false.
	 */
	private static boolean isListFileInFolder(Context context, String listId) {
		if (listId == null) {
			return false;
		}
		File listsDir = new File(context.getFilesDir(), "shoppingLists");
		File file = new File(context.getFilesDir(), "shoppingLists" + File.separator + listId + ".dat");
		try {
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(listsDir.getCanonicalFile());
		} catch (IOException pE) {
			return false;
		}
	}

	/**
	 * Wraps a zip entry that importZip knows how to import, and supplies its dialog label.
	 */
	private static final class ImportEntry {
		private final ZipEntry entry;

		private ImportEntry(ZipEntry pEntry) {
			entry = pEntry;
		}

		/**
		 * Returns null for a null entry and for unrecognised names, such as the bare
		 * "shoppingLists" marker.
		 */
		private static ImportEntry fromEntry(ZipEntry pEntry) {
			ImportEntry importEntry = null;
			if (pEntry != null) {
				if ("units.dat".equals(pEntry.getName())) {
					importEntry = new ImportEntry(pEntry);
				} else if ("preferences.dat".equals(pEntry.getName())) {
					importEntry = new ImportEntry(pEntry);
				} else if ("shoppingList.dat".equals(pEntry.getName())) {
					importEntry = new ImportEntry(pEntry);
				} else if (pEntry.getName().trim().startsWith("shoppingLists") &&
						!pEntry.getName().trim().endsWith("shoppingLists")) {
					importEntry = new ImportEntry(pEntry);
				} else {
					for (String name : dataFileNames) {
						if (name.equals(pEntry.getName())) {
							importEntry = new ImportEntry(pEntry);
						}
					}
				}
			}
			return importEntry;
		}

		/**
		 * Builds the dialog and toast label. A list entry shows the text between "shoppingLists/"
		 * and the first "#;#;#"; for example, "shoppingLists/Weekly#;#;#x.dat" gives "<list
		 * title>: Weekly".
		 */
		String describe(Context activity) {
			String message = "UNKNOWN";
			if ("units.dat".equals(entry.getName())) {
				message = activity.getString(R.string.title_import_unit);
			} else if ("preferences.dat".equals(entry.getName())) {
				message = activity.getString(R.string.title_import_settings);
			} else if ("categoriesList.dat".equals(entry.getName())) {
				message = activity.getString(R.string.title_import_categories);
			} else if ("shoppingItems.dat".equals(entry.getName())) {
				message = activity.getString(R.string.title_import_items);
			} else if (entry.getName().startsWith("shoppingLists")) {
				message = activity.getString(R.string.title_import_list) + ": " +
						entry.getName().substring("shoppingLists/".length(),
								entry.getName().indexOf("#;#;#"));
			} else if ("shoppingList.dat".equals(entry.getName())) {
				message = activity.getString(R.string.title_import_list);
			}
			return message;
		}
	}
}
