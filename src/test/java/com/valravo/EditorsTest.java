/*
 * Robolectric tests that drive the category, suggestion and unit editors the way the main activity
 * starts them, and check what reaches the stored files and the item form. Editors are opened from
 * their drawer entry, or started directly after the static hand-off slot is filled. Results go
 * back to ValraVo by hand through receiveResult. The helpers find views by their shown text, reach
 * the ItemTouchHelper callback through reflection, and run the main looper after each step,
 * optionally advancing its clock first. The default category tree has the top-level categories
 * Food and Household.
 */
package com.valravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.ListItem;
import com.valravo.listitem.NodeData;
import com.valravo.settings.SettingsHelper;
import com.valravo.settings.ShoppingList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The editors opened from the drawer: categories (J24-J26), suggestions (J27) and units (J28). */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	/**
	 * The application context, whose preferences and files are the ones the app reads.
	 */
	private Context ctx;

	@Before
	public void noStartDialogs() {
		ctx = RuntimeEnvironment.getApplication();
		// The keys come from string resources. Marking both as shown keeps the start dialogs from
		// covering the drawer.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.PREF_HELP_SHOWN), true)
				.putBoolean(ctx.getString(R.string.PREF_UPDATE_INFO_SHOWN), true).commit();
	}

	@Test
	public void editedCategoriesReachItemFormAndFile() {
		ValraVo main = Robolectric.buildActivity(ValraVo.class).setup().get();
		// open checks request code 3. On the list, the add button starts a new top-level category.
		ActivityEditCategories editor = open(main, R.string.edit_categories, ActivityEditCategories.class, 3);
		click(editor, R.string.activity_edit_button_add);
		((EditText) editor.findViewById(R.id.activity_edit_categories_input_name)).setText("Drinks");
		// The first save stores the new category in the tree and returns to the list. The second
		// hands the whole tree back.
		save(editor);
		save(editor);
		// ValraVo receives the tree and writes it to categoriesList.dat.
		receive(main, editor);
		assertTrue(new File(ctx.getFilesDir(), "categoriesList.dat").isFile());
		// The new category comes after the default ones.
		assertEquals("[Food, Household, Drinks]", names(SettingsHelper.loadCategories(ctx)));
		// The add button opens the item form, whose category spinner must now offer Drinks.
		main.findViewById(R.id.activity_simple_shopping_list_floating_add).performClick();
		ActivityEntryAdd form = next(main, ActivityEntryAdd.class);
		Spinner spinner = form.findViewById(R.id.activity_entry_add_selection_category);
		ArrayList<String> offered = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			offered.add(((CategoryNode) spinner.getItemAtPosition(i)).getData().toString());
		}
		assertTrue(offered.toString(), offered.contains("Drinks"));
	}

	@Test
	public void rowsRenameAndRecolour() {
		ActivityEditCategories editor = editor();
		row(editor, 0).performClick();
		// Tapping row 0 opens the editor, with that category's name in the shared name field.
		EditText name = editor.findViewById(R.id.activity_edit_categories_input_name);
		assertEquals("Food", name.getText().toString());
		name.setText("Groceries");
		// Saving the editor returns to the list, where row 1 shows its colour button.
		save(editor);
		row(editor, 1).findViewById(R.id.row_color_category).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		GridLayout grid = find(picker.getWindow().getDecorView(), GridLayout.class);
		// The sixth swatch is chosen, and its colour is read from its drawable so it can be
		// compared after saving.
		grid.getChildAt(5).performClick();
		int chosen = ((GradientDrawable) grid.getChildAt(5).getBackground()).getColor().getDefaultColor();
		find(picker.getWindow().getDecorView(), Button.class, ctx.getString(android.R.string.ok)).performClick();
		save(editor);
		// No receive step here; the tree is taken from the slot directly.
		CategoryNode tree = ActivityEditCategories.takePendingCategory();
		assertEquals("[Groceries, Household]", names(tree));
		assertEquals(chosen, tree.getChildren()[1].getData().getColor());
	}

	@Test
	public void dragReordersCategories() {
		ActivityEditCategories editor = editor();
		RecyclerView list = editor.findViewById(R.id.recycler_view_list);
		RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
		// A down event on the sort handle comes first, as in a real drag, before the callback is
		// driven directly.
		first.itemView.findViewById(R.id.row_category_sort).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ItemTouchHelper.Callback callback = callback(list);
		// Moves the first row onto the second, and clearView then ends the drag.
		callback.onMove(list, first, list.findViewHolderForAdapterPosition(1));
		callback.clearView(list, first);
		save(editor);
		assertEquals("[Household, Food]", names(ActivityEditCategories.takePendingCategory()));
	}

	@Test
	public void deletedCategoryGoesUnlessUndone() {
		ActivityEditCategories editor = editor();
		row(editor, 0).performClick();
		// Deleting from the editor returns to the list with the row waiting for undo.
		editor.findViewById(R.id.buttons_default_delete).performClick();
		idle();
		// Undo on the row that is still shown keeps Food, and the wait lets any running timer
		// pass.
		row(editor, 0).findViewById(R.id.row_category_undo).performClick();
		idle(3000);
		// Household is now row 1. This time it is deleted, and the undo period is allowed to run
		// out before saving.
		row(editor, 1).performClick();
		editor.findViewById(R.id.buttons_default_delete).performClick();
		idle(3000);
		save(editor);
		assertEquals("[Food]", names(ActivityEditCategories.takePendingCategory()));
	}

	@Test
	public void editorAddsRenamesAndDeletesSubCategories() {
		ActivityEditCategories editor = editor();
		row(editor, 0).performClick();
		// In the editor, add appends a sub-category row after Food's two existing ones, at
		// position 2.
		click(editor, R.string.activity_edit_button_add);
		idle();
		((EditText) row(editor, 2).findViewById(R.id.row_category_input_title)).setText("Bakery");
		// Row 1 is the second of Food's default sub-categories, so it is removed and Shop 1 stays.
		row(editor, 1).findViewById(R.id.row_category_delete).performClick();
		idle(3000);
		save(editor);
		// Two saves: the first stores Food, the second hands the tree back.
		save(editor);
		assertEquals("[Shop 1, Bakery]", names(ActivityEditCategories.takePendingCategory().getChildren()[0]));
	}

	@Test
	public void cancelLeavesTreeUntouched() {
		// The tree handed in, which the editor must only copy.
		CategoryNode tree = SettingsHelper.loadCategories(ctx);
		ActivityEditCategories.setPendingCategory(tree);
		ActivityEditCategories editor = Robolectric.buildActivity(ActivityEditCategories.class).setup().get();
		idle();
		row(editor, 0).performClick();
		((EditText) editor.findViewById(R.id.activity_edit_categories_input_name)).setText("Groceries");
		// The rename is saved in the editor, so only the later cancel on the list keeps it from
		// reaching the caller.
		save(editor);
		editor.findViewById(R.id.buttons_default_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertNull(ActivityEditCategories.takePendingCategory());
		// The original names remain, because the rename reached only the copy.
		assertEquals("[Food, Household]", names(tree));
	}

	@Test
	public void suggestionsEditedRemovedAndFiltered() {
		// Stored as the global suggestions before the main activity starts.
		SettingsHelper.saveShoppingItems(ctx, suggestions("Apple", "Bread", "Milk"));
		ValraVo main = Robolectric.buildActivity(ValraVo.class).setup().get();
		// Request code 1 starts the suggestion editor.
		ActivityEditItems editor = open(main, R.string.edit_suggestions, ActivityEditItems.class, 1);
		((EditText) editor.findViewById(R.id.activity_edit_items_input_filter)).setText("br");
		// The filter "br" leaves only Bread in the list.
		idle();
		RecyclerView list = editor.findViewById(R.id.activity_edit_items_list);
		assertEquals(1, list.getAdapter().getItemCount());
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		// The tap starts the item form for a result, in edit-only mode.
		ShadowActivity.IntentForResult edit = shadowOf(editor).getNextStartedActivityForResult();
		assertTrue(edit.intent.getBooleanExtra("onlyEdit", false));
		// The form runs on the started intent and takes the handed-over copy of Bread from the
		// slot.
		ActivityEntryAdd form = Robolectric.buildActivity(ActivityEntryAdd.class, edit.intent).setup().get();
		((EditText) form.findViewById(R.id.activity_entry_add_input_item)).setText("Rye bread");
		form.findViewById(R.id.buttons_default_save).performClick();
		// Robolectric passes no result between these separately built activities, so the form's
		// result is handed over here.
		shadowOf(editor).receiveResult(edit.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		((EditText) editor.findViewById(R.id.activity_edit_items_input_filter)).setText("");
		// With the filter cleared, all three rows show again and row 0 is Apple.
		idle();
		// Swiping Apple away leaves it waiting for undo, and save then makes the removal final.
		callback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
		save(editor);
		receive(main, editor);
		// Rye bread has replaced Bread in its place, and Milk stayed.
		assertEquals("[Rye bread, Milk]", labels(SettingsHelper.loadShoppingItems(ctx)));
	}

	@Test
	public void listOwnSuggestionsStayInTheList() {
		// A list with its own suggestions, made the current list so the editor works on those.
		ShoppingList local = new ShoppingList("Local", 2, false, false, 1);
		local.saveItems(ctx, suggestions("Rice", "Tea"));
		SettingsHelper.saveShoppingList(ctx, local);
		SettingsHelper.setCurrentListId(ctx, local.getListId());
		ValraVo main = Robolectric.buildActivity(ValraVo.class).setup().get();
		ActivityEditItems editor = open(main, R.string.edit_suggestions, ActivityEditItems.class, 1);
		RecyclerView list = editor.findViewById(R.id.activity_edit_items_list);
		callback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
		save(editor);
		receive(main, editor);
		// The removal reached the list's own suggestions, and the global suggestions stay empty.
		assertEquals("[Tea]", labels(SettingsHelper.loadShoppingList(ctx, local.getListId()).resolveLocalItems(ctx)));
		assertEquals("[]", labels(SettingsHelper.loadShoppingItems(ctx)));
	}

	@Test
	public void unitsReachItemForm() {
		ValraVo main = Robolectric.buildActivity(ValraVo.class).setup().get();
		// The units editor is started without a result, so next is used here rather than open.
		click(main, R.string.edit_units);
		ActivityEditUnits editor = next(main, ActivityEditUnits.class);
		((EditText) editor.findViewById(R.id.activity_edit_units_input)).setText("box");
		click(editor, R.string.activity_edit_button_add);
		ListView units = editor.findViewById(R.id.activity_edit_units_list);
		// The first unit, whichever it is, is removed by tapping it.
		String removed = (String) units.getItemAtPosition(0);
		units.performItemClick(null, 0, 0);
		save(editor);
		main.findViewById(R.id.activity_simple_shopping_list_floating_add).performClick();
		Spinner spinner = next(main, ActivityEntryAdd.class).findViewById(R.id.activity_entry_add_selection_unit);
		ArrayList<Object> offered = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			offered.add(spinner.getItemAtPosition(i));
		}
		// The form's unit spinner must offer the added unit and no longer offer the removed one.
		assertTrue(offered.toString(), offered.contains("box") && !offered.contains(removed));
	}

	/** The category editor on the default tree (Food, Household), as ValraVo hands it over. */
	private ActivityEditCategories editor() {
		// Fills the slot that onCreate copies from; without it, onCreate would fail.
		ActivityEditCategories.setPendingCategory(SettingsHelper.loadCategories(ctx));
		ActivityEditCategories editor = Robolectric.buildActivity(ActivityEditCategories.class).setup().get();
		idle();
		return editor;
	}

	/** Clicks the drawer row or button with the given text, then starts the editor it asked for. */
	private <T extends Activity> T open(ValraVo main, int text, Class<T> type, int requestCode) {
		click(main, text);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		// Checks the started class as well, so a wrong drawer entry fails here rather than later.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		T editor = Robolectric.buildActivity(type, started.intent).setup().get();
		idle();
		return editor;
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// For activities started without a result.
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static void receive(ValraVo main, Activity editor) {
		// Fails unless the editor finished with RESULT_OK. The result is then passed to main
		// together with the editor's own intent.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		shadowOf(main).receiveResult(editor.getIntent(), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		idle();
	}

	private static void save(Activity activity) {
		activity.findViewById(R.id.buttons_default_save).performClick();
		idle();
	}

	private static void click(Activity activity, int text) {
		// Finds the first TextView in depth order with exactly this text. Buttons match too, since
		// they are TextViews.
		find(activity.getWindow().getDecorView(), TextView.class, activity.getString(text)).performClick();
		idle();
	}

	private static View row(Activity activity, int position) {
		// Both category screens use this list id. The call fails when the position has no bound
		// row.
		return ((RecyclerView) activity.findViewById(R.id.recycler_view_list)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The SwipeDragCallback behind the list's ItemTouchHelper. */
	private static ItemTouchHelper.Callback callback(RecyclerView list) {
		for (int i = 0; i < list.getItemDecorationCount(); i++) {
			// ItemTouchHelper registers itself as an item decoration, which is how it is found
			// here.
			if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
				// A private field read by reflection, so it depends on the library's field name.
				return ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
			}
		}
		throw new AssertionError("no ItemTouchHelper");
	}

	private static <T extends View> T find(View view, Class<T> type, String... text) {
		// Without a text argument, any view of the type matches. With one, the view is read as a
		// TextView.
		if (type.isInstance(view) && (text.length == 0 || ((TextView) view).getText().toString().equals(text[0]))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Returns null when nothing in the subtree matches.
		return null;
	}

	private ArrayList<ListItem> suggestions(String... labels) {
		// Every suggestion goes into the first default category, Food.
		NodeData food = SettingsHelper.loadCategories(ctx).getChildren()[0].getData();
		ArrayList<ListItem> suggestions = new ArrayList<>();
		for (String label : labels) {
			suggestions.add(new ListItem(-1, 1, label, food, 0, "", 0, false, 0, ""));
		}
		return suggestions;
	}

	private static String labels(ArrayList<ListItem> items) {
		ArrayList<String> labels = new ArrayList<>();
		for (ListItem item : items) {
			labels.add(item.getName());
		}
		return labels.toString();
	}

	private static String names(CategoryNode node) {
		ArrayList<String> names = new ArrayList<>();
		for (CategoryNode child : node.getChildren()) {
			names.add(child.getData().toString());
		}
		return names.toString();
	}

	private static void idle(long... ms) {
		// Advances the clock by the given milliseconds (none by default), then runs what is due,
		// so posted delays up to that length fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms.length == 0 ? 0 : ms[0]));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
