/*
 * Reads the drawable ids listed by the entryImages array resource once, when the preference is
 * inflated, and uses them to build the ListPreference dialog. Each dialog row comes from the
 * listitem layout and shows an image and a radio button. Row i takes imageIds[i], getEntries()[i]
 * and getEntryValues()[i], so the three arrays must match in order and length. Tapping a row
 * stores its value and closes the dialog.
 */
package com.tellenor.flashlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

/** A ListPreference whose dialog shows each entry as a listitem row with its image (entryImages). */
public class ImageListPreference extends android.preference.ListPreference {
	private int[] imageIds;

	public ImageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
		// The entryImages attribute must be set: without it the resource id read here is 0.
		TypedArray images = context.getResources().obtainTypedArray(
				attributes.getResourceId(R.styleable.ImageListPreference_entryImages, 0));
		imageIds = new int[images.length()];
		for (int i = 0; i < imageIds.length; i++)
			imageIds[i] = images.getResourceId(i, 0);
		// The ids are now copied into imageIds, so both TypedArrays can be returned to the pool
		// here.
		images.recycle();
		attributes.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.listitem, getEntries()) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null)
					row = LayoutInflater.from(getContext()).inflate(R.layout.listitem, parent, false);
				((ImageView) row.findViewById(R.id.image)).setImageResource(imageIds[position]);
				RadioButton check = (RadioButton) row.findViewById(R.id.check);
				check.setText(getItem(position));
				// Only the row whose value equals the stored value is checked; while no value is
				// stored, equals(null) is false, so no row is checked.
				check.setChecked(getEntryValues()[position].toString().equals(getValue()));
				return row;
			}
		};
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stores the chosen value as a ListPreference does, then closes the dialog
				String value = getEntryValues()[which].toString();
				// A change listener can veto the choice; the value is then left unchanged, but the
				// dialog still closes below.
				if (callChangeListener(value))
					setValue(value);
				dialog.dismiss();
			}
		});
		// Removing the positive button means a tap on a row is the only way to choose.
		builder.setPositiveButton(null, null);
	}
}
