/*
 * Captures the inputs of a list-settings edit, together with the list, its row and its position.
 * On run it passes them all to ValraVo.saveEditedList, so that save can be handed to anything that
 * accepts a Runnable.
 */
package com.valravo;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.valravo.listitem.SettingRow;
import com.valravo.settings.ShoppingList;

/** Runs the activity's save of an edited list with the given inputs. */
public final class SaveSettingsTask implements Runnable {
    /**
     * The widgets themselves are kept, not their values. Anything read from them therefore
     * reflects their state when run executes, not when the task was built.
     */
    public final ValraVo activity;
    public final EditText inputName;
    public final CheckBox checkEmptyAmount;
    public final CheckBox checkCategoriesSpecific;
    public final Spinner spinnerSortMode;
    public final RadioButton buttonGlobalSuggestion;
    public final RadioButton buttonLocalSuggestion;
    public final ShoppingList list;
    public final SettingRow row;
    public final int position;

    /**
     * No argument is checked for null here; each is stored as given.
     */
    public SaveSettingsTask(ValraVo activity, EditText inputName, CheckBox checkEmptyAmount, CheckBox checkCategoriesSpecific,
                            Spinner spinnerSortMode, RadioButton buttonGlobalSuggestion, RadioButton buttonLocalSuggestion, ShoppingList list,
                            SettingRow row, int position) {
        this.activity = activity;
        this.inputName = inputName;
        this.checkEmptyAmount = checkEmptyAmount;
        this.checkCategoriesSpecific = checkCategoriesSpecific;
        this.spinnerSortMode = spinnerSortMode;
        this.buttonGlobalSuggestion = buttonGlobalSuggestion;
        this.buttonLocalSuggestion = buttonLocalSuggestion;
        this.list = list;
        this.row = row;
        this.position = position;
    }

    @Override
    public final void run() {
        // Every captured value is passed through unchanged, in constructor order, along with the
        // same position.
        activity.saveEditedList(inputName, checkEmptyAmount, checkCategoriesSpecific, spinnerSortMode, buttonGlobalSuggestion, buttonLocalSuggestion, list,
                row, position);
    }
}
