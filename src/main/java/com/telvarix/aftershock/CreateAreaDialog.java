/*
 * Dialog that asks for a new area name and checks it with validateAreaName when OK is pressed. A
 * valid name is passed, trimmed, to the listener and the dialog closes; an invalid name shows the
 * error on the field and keeps the dialog open. Cancel closes the dialog without calling the
 * listener.
 */
package com.telvarix.aftershock;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class CreateAreaDialog extends Dialog {

	private OnInputDoneListener listener = null;
	
	EditText areaName;	
	Button okButton;
	Button cancelButton;
	
	public CreateAreaDialog(Context context, OnInputDoneListener listener) {
		super(context, R.style.Custom_Dialog);
		setContentView(R.layout.new_area_dialog);
		setTitle(context.getResources().getString(R.string.create_area_title));
		this.listener = listener;
		
		areaName = (EditText) findViewById(R.id.areaName);
		
		okButton = (Button) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming first means surrounding spaces neither fail the check nor reach the
				// listener.
				String areaNameVal = areaName.getText().toString().trim();
				String validityCheck = validateAreaName(areaNameVal);
				if (validityCheck != null) {
					areaName.setError(validityCheck);
				} else {
					// The listener may be null, in which case a valid name just closes the dialog.
					if (CreateAreaDialog.this.listener != null) {
						CreateAreaDialog.this.listener.onInputDone(areaNameVal);
					}
					CreateAreaDialog.this.dismiss();
				}
			}
		});
		
		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateAreaDialog.this.dismiss();
			} 
    	});
	}
	
	/**
	 * Returns a localized error message, or null when the name passes. The checks run in order, so
	 * the first failing rule decides the message: "a b" fails the character set, "1a" the leading
	 * letter, "a..b" the double dot and "area." the trailing dot, while "echo.local-1" passes.
	 */
	private String validateAreaName(String areaNameVal) {
		/* 
		 * Area name must consist of digits, underscore, dash, dot or latin
		 * letters, start with a letter, not end by dot and not contain two
		 * dots near each other.
		 */
		if (areaNameVal.length() == 0) {
			return getContext().getResources().getString(R.string.empty_area_name);
		} else if (!areaNameVal.matches("^[0-9_\\-a-zA-Z.]*$")) {
			return getContext().getResources().getString(R.string.badchars_area_name);
		} else if (!areaNameVal.matches("^[a-zA-Z].*$")) {
			return getContext().getResources().getString(R.string.badformat_area_name);
		} else if (areaNameVal.matches(".*[.][.].*")) {
			return getContext().getResources().getString(R.string.badformat_area_name);
		} else if (areaNameVal.matches(".*[.]$")) {
			return getContext().getResources().getString(R.string.badformat_area_name);
		}
		return null;
	}
	
	public interface OnInputDoneListener {
		void onInputDone(String value);
	}
}
