/*
 * Shows a dialog whose text field is prefilled with the current storage path. OK passes the edited
 * text to the registered listener and Cancel notifies it of cancellation, and both then dismiss.
 * The listener may be set after construction because it is only read when a button is clicked.
 */
package com.telvarix.aftershock;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PreferencesStorageDialog extends Dialog {
	EditText storagePath;
	Button okButton;
	Button cancelButton;
	private String currentPath;
	private ArbitraryPathChangeListener listener = null;
	
	public PreferencesStorageDialog(Context context, String currentPath){
		super(context,R.style.Custom_Dialog);
		// The layout must be set before the findViewById lookups below can find their views.
		setContentView(R.layout.preferences_storage_dialog);
		this.currentPath = currentPath;
		setTitle(context.getResources().getString(R.string.storage_path_title));
		storagePath =(EditText)findViewById(R.id.storagePath);
		storagePath.setText(currentPath);
		okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The text is passed exactly as typed, with no trimming or validation, so an empty
				// field yields an empty string.
				String newPath = storagePath.getText().toString();
				if(listener!=null)
					listener.onArbitraryPathChange(newPath);
				dismiss();
			}});
		cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.onArbitraryPathChangeCancel();
				dismiss();
			}});
	}
	
	public void setPathChangeListener(ArbitraryPathChangeListener listener)
	{
		this.listener = listener;
	}
	
	public interface ArbitraryPathChangeListener
	{
		public void onArbitraryPathChange(String newPath);
		public void onArbitraryPathChangeCancel();
	}
}
