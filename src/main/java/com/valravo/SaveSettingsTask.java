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
     * Only references are kept. The widgets themselves are handed to saveEditedList, so their
     * state is read when run() executes, not when the task is built.
     */
    public final ValraVo activity;
    public final EditText itemNameInput;
    public final CheckBox checkedFlagA;
    public final CheckBox checkedFlagB;
    public final Spinner categorySpinner;
    public final RadioButton optionRadioA;
    public final RadioButton optionRadioB;
    public final ShoppingList settings;
    public final SettingRow listModel;
    public final int requestCode;

    public SaveSettingsTask(ValraVo activity, EditText itemNameInput, CheckBox checkedFlagA, CheckBox checkedFlagB,
                            Spinner categorySpinner, RadioButton optionRadioA, RadioButton optionRadioB, ShoppingList settings,
                            SettingRow listModel, int requestCode) {
        this.activity = activity;
        this.itemNameInput = itemNameInput;
        this.checkedFlagA = checkedFlagA;
        this.checkedFlagB = checkedFlagB;
        this.categorySpinner = categorySpinner;
        this.optionRadioA = optionRadioA;
        this.optionRadioB = optionRadioB;
        this.settings = settings;
        this.listModel = listModel;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // Every captured value is passed through unchanged, in constructor order, along with the
        // same requestCode.
        activity.saveEditedList(itemNameInput, checkedFlagA, checkedFlagB, categorySpinner, optionRadioA, optionRadioB, settings,
                listModel, requestCode);
    }
}
