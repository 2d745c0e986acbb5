/*
 * Robolectric tests that start the main activity ValraVo, open its dialogs through menu clicks and
 * button presses, and check the shown texts, the started intents and the preference flags written.
 * All main-looper tasks are run after each step, because the dialogs and their listeners post work
 * there. ShadowAlertDialog.getLatestAlertDialog tells whether a new dialog appeared: when a step
 * should show nothing, the same dialog object must still be the latest.
 */
package com.valravo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, tips, hints, about and privacy (J31-J34), rating (J39) and recommending the app (J41). */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	/**
	 * Index-matched with TIP_TEXTS and TIP_KEYS: the i-th menu entry must show the i-th text and
	 * set the preference for the i-th key.
	 */
	private static final int[] TIPS = {R.id.action_show_tip_add_multiple, R.id.action_show_tip_decrease,
			R.id.action_show_tip_delete, R.id.action_show_tip_edit, R.id.action_show_tip_export,
			R.id.action_show_tip_increase, R.id.action_show_tip_price_bar, R.id.action_show_tip_sort,
			R.id.action_show_tip_start_sort_quick, R.id.action_show_tip_widget};
	private static final int[] TIP_TEXTS = {R.string.dialog_tip_message_multiple, R.string.dialog_tip_message_decrease,
			R.string.dialog_tip_message_delete, R.string.dialog_tip_message_edit, R.string.dialog_tip_message_export,
			R.string.dialog_tip_message_increase, R.string.dialog_tip_message_price_bar,
			R.string.dialog_tip_message_sort_drag, R.string.dialog_tip_message_sort_start,
			R.string.dialog_tip_message_widget};
	private static final String[] TIP_KEYS = {"MULTIPLE", "DECREASE", "DELETE", "EDIT", "EXPORT", "INCREASE",
			"PRICE_BAR", "SORT_DRAG", "SORT_START", "WIDGET"};
	/**
	 * Shared ending of the store links. The web fallback and the share text put their own scheme
	 * in front of it.
	 */
	private static final String STORE = "play.google.com/store/apps/details?id=com.valravo";

	private final Application app = RuntimeEnvironment.getApplication();
	private ValraVo activity;

	@Before
	public void setUp() {
		// Marks the first-start help and the update info as shown, so start() brings up no dialog
		// by itself.
		prefs().edit().putBoolean("PREF_HELP_SHOWN", true).putBoolean("PREF_UPDATE_INFO_SHOWN", true).commit();
	}

	@Test
	public void helpShowsFullText() {
		start();
		AlertDialog dialog = menu(R.id.action_help);
		assertEquals(html(R.string.help), text(dialog, R.id.help_text));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tourOnFirstStartWalksSevenPagesAndOpensFromMenuOnly() {
		// Clearing all preferences makes this a first start, which opens the tour.
		prefs().edit().clear().commit();
		start();
		AlertDialog tour = ShadowAlertDialog.getLatestAlertDialog();
		// These are the six pages after the opening one, so the tour has seven in all.
		int[] pages = {R.string.dialog_tip_message_edit, R.string.dialog_tip_message_delete,
				R.string.dialog_tip_message_sort_drag, R.string.dialog_tip_message_increase,
				R.string.dialog_tip_message_decrease, R.string.help_short_last};
		assertEquals(html(R.string.help_short), text(tour, R.id.help_text));
		for (int page : pages) {
			press(tour, DialogInterface.BUTTON_POSITIVE);
			assertEquals(app.getString(page), text(tour, R.id.help_text));
		}
		// The press after the last page closes the tour.
		press(tour, DialogInterface.BUTTON_POSITIVE);
		assertFalse(tour.isShowing());
		assertTrue(prefs().getBoolean("PREF_HELP_SHOWN", false));
		assertTrue(prefs().getBoolean("PREF_UPDATE_INFO_SHOWN", false));
		// A second start shows nothing new, so the latest dialog is still the tour object.
		start();
		assertSame(tour, ShadowAlertDialog.getLatestAlertDialog());
		// The short help from the menu opens on the tour's first page.
		assertEquals(html(R.string.help_short), text(menu(R.id.action_help_short), R.id.help_text));
	}

	@Test
	public void updateShowsWhatIsNew() {
		// Only the update flag is cleared, so the start shows the update notes instead of the
		// tour.
		prefs().edit().putBoolean("PREF_UPDATE_INFO_SHOWN", false).commit();
		start();
		assertEquals(html(R.string.help_update),
				text(ShadowAlertDialog.getLatestAlertDialog(), R.id.help_text));
	}

	@Test
	public void everyTipShowsItsTextAndIsRecordedOnOk() {
		start();
		for (int i = 0; i < TIPS.length; i++) {
			AlertDialog tip = menu(TIPS[i]);
			assertEquals(app.getString(TIP_TEXTS[i]), text(tip, R.id.dialog_tips_text));
			// Tips cannot be cancelled with Back; they can only be closed with the button that
			// records them.
			assertFalse(shadowOf(tip).isCancelable());
			press(tip, DialogInterface.BUTTON_POSITIVE);
			assertTrue(TIP_KEYS[i], prefs().getBoolean("PREF_TIP_SHOWN_" + TIP_KEYS[i], false));
		}
		// This key is written once all tips have been shown. The test checks only that the key
		// exists, not its value.
		assertTrue(prefs().contains("PREF_TIP_SHOWN_LAST"));
	}

	@Test
	public void hintYesRunsItsActionCloseOnlyRecords() {
		start();
		AlertDialog hint = menu(R.id.action_sort_alphabetically);
		// The hint names the current list, which on a fresh start is "Shopping list", as the edit
		// dialog below confirms.
		assertTrue(text(hint, R.id.dialog_tips_text).contains("Shopping list"));
		// Yes runs the hinted action, which here opens the list-edit dialog with the name filled
		// in.
		press(hint, DialogInterface.BUTTON_POSITIVE);
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Shopping list", text(edit, R.id.dialog_edit_shopping_list_name_input));
		edit.findViewById(R.id.buttons_default_cancel).performClick();
		// Leaving the action without ticking the box records nothing.
		assertFalse(prefs().getBoolean("PREF_DONT_ASK_AGAIN_5", false));
		hint = menu(R.id.action_sort_alphabetically);
		((CheckBox) hint.findViewById(R.id.dialog_tips_dont_ask_again)).setChecked(true);
		press(hint, DialogInterface.BUTTON_NEGATIVE);
		// With the box ticked, closing the hint shows no new dialog and stores the don't-ask flag.
		assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(prefs().getBoolean("PREF_DONT_ASK_AGAIN_5", false));
		// The menu entry now brings up no new dialog; the latest one is still the old hint.
		assertSame(hint, menu(R.id.action_sort_alphabetically));
	}

	@Test
	public void aboutAndPrivacyShowTheirTexts() {
		start();
		AlertDialog about = menu(R.id.action_about);
		// The version name of the test build.
		assertEquals("1.0", text(about, R.id.version));
		assertEquals(app.getString(R.string.license), text(about, R.id.license));
		assertEquals(Build.VERSION.RELEASE, text(about, R.id.android_version));
		AlertDialog privacy = menu(R.id.action_privacy_terms);
		// The privacy text is the dialog's plain message, not a view of its own.
		assertEquals(html(R.string.privacy_terms), shadowOf(privacy).getMessage().toString());
	}

	@Test
	public void rateOpensStoreAndFinishes() {
		start();
		menu(R.id.action_rate).findViewById(R.id.rating_button).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.valravo", store.getDataString());
		// Leaving for the store also finishes the activity.
		assertTrue(activity.isFinishing());
		assertTrue(prefs().getBoolean("PREF_RATING_INFO_SHOWN", false));
	}

	@Test
	public void rateFallsBackToWebWithoutStoreApp() {
		// Makes startActivity fail for any intent that no activity resolves, so the market link
		// cannot open.
		shadowOf(app).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers an activity that accepts http VIEW intents, so the web fallback resolves.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "browser.Main"), web);
		start();
		menu(R.id.action_rate).findViewById(R.id.rating_button).performClick();
		assertEquals("http://" + STORE, shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notNowOnlyRecords() {
		start();
		// On the rating dialog, the positive button only records the prompt as shown.
		press(menu(R.id.action_rate), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("PREF_RATING_INFO_SHOWN", false));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void ratingPromptShowsAfterManyStarts() {
		// Presets the start count and first-start date that make the main activity offer the
		// rating prompt.
		prefs().edit().putInt("START_COUNT", 99).putLong("FIRST_START_DATE", 1L).commit();
		start();
		// The prompt is not shown during the start itself.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Advancing the main looper clock by one second runs the posted prompt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(html(R.string.rating_text), text(ShadowAlertDialog.getLatestAlertDialog(), R.id.rating_info));
	}

	@Test
	public void suggestSendsStoreLink() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_suggest);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://" + STORE));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void start() {
		// setup() takes the activity through create, start and resume.
		activity = Robolectric.buildActivity(ValraVo.class).setup().get();
		idle();
	}

	private static void idle() {
		// Runs only the tasks that are due now; the clock does not advance.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Selects the menu entry and returns the dialog shown last. */
	private AlertDialog menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
		// Returns the previous dialog when the item shows none, which the hint test relies on.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog button; its listener runs from the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static String text(AlertDialog dialog, int id) {
		// Fails when the id is missing or is not a TextView.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The plain text of an HTML string resource, as a TextView shows it. */
	private String html(int id) {
		// Flag 0 is the legacy mode of Html.fromHtml.
		return Html.fromHtml(app.getString(id), 0).toString();
	}
}
