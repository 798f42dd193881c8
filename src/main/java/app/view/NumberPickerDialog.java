/*
 * Shows an AlertDialog wrapping a NumberPicker whose values are the indices of displayedValues,
 * from 0 to length - 1. The dialog listens to its own picker to keep currentValue in step. Only on
 * OK does it pass the picker, the value it opened with and the latest value to the caller's
 * listener; Cancel just closes. The picker's range and selection are saved and restored with the
 * dialog's instance state.
 */
package app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.dorvevex.missyou.R;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener,
		android.widget.NumberPicker.OnValueChangeListener {
	public final NumberPicker picker;
	public final NumberPicker.OnValueChangeListener valueListener;
	public int initialValue;
	public int currentValue;
	
	public NumberPickerDialog(Context context, String title, android.widget.NumberPicker.OnValueChangeListener callBack, int currentValue,
			String[] displayedValues) {

		super(context, 0);
		valueListener = callBack;
		setIcon(0);
		setTitle(title);
		this.initialValue = currentValue;
		this.currentValue = currentValue;
		
		Context ct = getContext();
		setButton(DialogInterface.BUTTON_POSITIVE, ct.getResources().getString(R.string.all_ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, ct.getResources().getString(R.string.all_cancel), this);
		LayoutInflater inflater = (LayoutInflater) ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_number_picker, null);
		setView(view);
		picker = view.findViewById(R.id.numberPicker);

		// Displayed values are set before the range, so the labels cover every index from 0 to
		// length - 1.
		picker.setDisplayedValues(displayedValues);
		picker.setMaxValue(displayedValues.length - 1);
		picker.setMinValue(0);
		picker.setValue(currentValue);
		picker.setOnValueChangedListener(this);
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			// oldVal is the value the dialog opened with, not the previous selection; equal
			// arguments mean the selection ended where it started.
			valueListener.onValueChange(picker, initialValue, currentValue);
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Keys match those written by onSaveInstanceState below; a missing key reads as 0.
		int max = savedInstanceState.getInt("maxValue");
		int min = savedInstanceState.getInt("minValue");
		int value = savedInstanceState.getInt("currentValue");
		picker.setMaxValue(max);
		picker.setMinValue(min);
		picker.setValue(value);
	}

	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("maxValue", picker.getMaxValue());
		state.putInt("minValue", picker.getMinValue());
		state.putInt("currentValue", picker.getValue());
		return state;
	}

	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		currentValue = newVal;
	}

}
