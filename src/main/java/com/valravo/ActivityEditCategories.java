/*
 * Edits a category tree on two screens that share one container: the list of top-level categories
 * and the editor of a single category. Every switch builds a fresh fragment and commits it at
 * once. Whether editFragment is null tells each button handler which screen is showing. Save,
 * delete and cancel are wired to the shared dialog buttons, and Back behaves like cancel.
 * setPendingCategory must have been called before the activity is created.
 */
package com.valravo;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.valravo.listitem.CategoryNode;
import com.valravo.listitem.NodeData;
import com.valravo.settings.SettingsHelper;

/**
 * Category editor. It edits a copy of the tree handed over through setPendingCategory: the list
 * fragment shows the top-level categories, the edit fragment one category with its sub-categories.
 * Only saving from the list hands the edited copy back through takePendingCategory.
 */
public class ActivityEditCategories extends AppCompatActivity {
	/** Static hand-off slot, the same as ActivityEntryAdd's pending entry. */
	private static CategoryNode pendingCategory = null;
	/**
	 * The working copy made in onCreate. The list fragment is built from this root, and new
	 * top-level categories are appended to it.
	 */
	private CategoryNode category;
	private CategoryListFragment listFragment;
	/** The open editor, or null while the list is shown. */
	private CategoryEditFragment editFragment;
	private EditText nameInput;
	private View deleteButton;

	public static void setPendingCategory(CategoryNode pendingCategory) {
		ActivityEditCategories.pendingCategory = pendingCategory;
	}

	/**
	 * Takes the CategoryNode that was specified as the pending category. After calling this, the method will return null.
	 *
	 * @return The edited tree, or null.
	 */
	public static CategoryNode takePendingCategory() {
		CategoryNode result = pendingCategory;
		pendingCategory = null;
		return result;
	}

	/** The root of the tree being edited. */
	public CategoryNode getCategory() {
		return category;
	}

	public void showCategoryEditor(CategoryNode node) {
		showEditor(node, false);
	}

	/** A new category only joins its parent when the editor saves it. */
	private void showEditor(CategoryNode node, boolean isNewCategory) {
		// commitNow attaches the fragment before this method returns, so callers can use it right
		// away.
		editFragment = new CategoryEditFragment();
		editFragment.bindCategory(node, nameInput, isNewCategory);
		// A new category is not in the tree yet, so there is nothing to delete.
		deleteButton.setVisibility(isNewCategory ? View.GONE : View.VISIBLE);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_edit_categories_container, editFragment).commitNow();
	}

	private void showList() {
		editFragment = null;
		deleteButton.setVisibility(View.GONE);
		// A new list fragment is built from the root each time, so edits saved in the editor show
		// up.
		listFragment = new CategoryListFragment(category);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.activity_edit_categories_container, listFragment).commitNow();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		// The theme resource passed in by the system is replaced by the dark or light app theme,
		// following SettingsHelper.darkMode.
		super.onApplyThemeResource(theme, SettingsHelper.darkMode ? R.style.AppDarkTheme : R.style.AppTheme, first);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_categories);
		nameInput = (EditText)findViewById(R.id.activity_edit_categories_input_name);
		deleteButton = findViewById(R.id.buttons_default_delete);
		DialogUtils.setupDialogButtons(findViewById(R.id.activity_edit_categories_buttons), view -> save(view),
				view -> delete(view), view -> cancel(view));
		// Cancelling discards the copy, so the caller's tree stays untouched.
		category = pendingCategory.copyTree();
		showList();
	}

	/** In the editor it adds a sub-category, in the list a new top-level category. */
	public void add(View view) {
		if (editFragment != null) {
			editFragment.addNewCategory(getLayoutInflater());
		} else {
			showEditor(new CategoryNode(category, new NodeData(getString(R.string.activity_edit_category_new_category_title))), true);
		}
	}

	/** The editor stores its category and returns to the list; the list returns the whole tree. */
	public void save(View view) {
		if (editFragment != null) {
			// A returned node is appended to the root as a new top-level category. Null means
			// there is nothing to add.
			CategoryNode newNode = editFragment.saveCategory();
			if (newNode != null) {
				category.addChild(newNode);
			}
			showList();
		} else {
			// Removals still waiting for undo are made final here, so they are left out of the
			// returned tree.
			listFragment.runPendingDeletes();
			// The same static slot now carries the result, and the caller reads it with
			// takePendingCategory.
			pendingCategory = category;
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/** Removes the edited category from the list the way a swipe does, with undo. */
	public void delete(View view) {
		// The node is read before showList, because showList sets editFragment to null.
		CategoryNode node = editFragment.getCategory();
		showList();
		// showList has already attached the new list fragment with commitNow, so the fragment can
		// take the removal immediately.
		listFragment.dismissCategory(node);
	}

	/** The editor returns to the list without saving; the list leaves without a result. */
	public void cancel(View view) {
		if (editFragment != null) {
			showList();
		} else {
			// Emptying the slot makes the caller's takePendingCategory return null.
			pendingCategory = null;
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// From the editor, Back only returns to the list. From the list, it leaves without a
		// result.
		cancel(null);
	}
}
