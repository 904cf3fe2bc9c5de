package com.pelratra.studio.gifmaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * This class help user can set selected item on spinner view
 *
 */
public class CustomSpinner extends Spinner {
	
	AdapterView.OnItemSelectedListener listener;
	
	/**
	 * Constructor
	 * @param context context
	 * @param attrs attributes
	 */
	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Set listener called whenever an item is selected, even if the selection did not change
	 * @param listener listener
	 */
	public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Set selection of Spinner
	 * @param position position of selected item
	 */
	@Override
	public void setSelection(int position) {
		// Unlike the standard listener, this one is called on every call of this overload, even
		// for the same position. It gets a null parent, a null view and id 0, so it must not rely
		// on them.
		super.setSelection(position);
		
		if (listener != null) {
			listener.onItemSelected(null, null, position, 0);
        }
	}

}
