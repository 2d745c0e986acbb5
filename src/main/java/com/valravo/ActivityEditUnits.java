/*
 * Loads the units from SettingsHelper and shows them in a ListView. A text field adds units and a
 * tap removes them. Save writes the list back and closes the screen. The cancel button only closes
 * it, so this screen writes nothing changed since opening.
 */
package com.valravo;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.valravo.settings.SettingsHelper;

import java.util.ArrayList;

/**
 * Editor of the units offered by the entry editor's unit spinner. A tap on a unit removes it;
 * only saving stores the list.
 */
public class ActivityEditUnits extends AppCompatActivity {
	private ArrayList<String> units;
	private ArrayAdapter<String> unitAdapter;
	private EditText unitInput;

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, SettingsHelper.darkMode ? R.style.AppDarkTheme : R.style.AppTheme, first);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_units);
		DialogUtils.setupDialogButtons(findViewById(R.id.activity_edit_units_buttons), view -> save(view),
				null, view -> finish());
		unitInput = (EditText)findViewById(R.id.activity_edit_units_input);
		units = SettingsHelper.getUnits(getApplicationContext());
		// The adapter works on the units list itself, so add and remove change what is saved.
		unitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, units);
		ListView unitList = (ListView)findViewById(R.id.activity_edit_units_list);
		unitList.setAdapter(unitAdapter);
		// ArrayAdapter.remove drops the first equal string, so when a unit appears twice, a tap on
		// the second copy removes the first one.
		unitList.setOnItemClickListener((parent, view, position, id) -> unitAdapter.remove(unitAdapter.getItem(position)));
	}

	public void addUnit(View view) {
		// The text is trimmed, so blank input adds nothing. A unit that already exists can still
		// be added again.
		String unit = unitInput.getText().toString().trim();
		if (!unit.isEmpty()) {
			unitAdapter.add(unit);
			// The field is cleared only after a successful add, so whitespace-only text stays in
			// it.
			unitInput.setText("");
		}
	}

	public void save(View view) {
		SettingsHelper.setUnits(getApplicationContext(), units);
		finish();
	}
}
