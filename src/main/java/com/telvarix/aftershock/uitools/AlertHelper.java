package com.telvarix.aftershock.uitools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvarix.aftershock.R;

/**
 * Dialog helpers shared by the screens.
 */
public class AlertHelper
{
	/**
	 * Shows a one-button error dialog. When finishActivity is true, the activity is finished once
	 * the dialog goes away, whether by the button or by the Back key.
	 */
	public static void showErrorAndDismiss(final Activity activity, String title, String message, boolean finishActivity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getResources().getString(R.string.dismiss), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				
			}
		});
		AlertDialog dialog = builder.create();
		if (finishActivity)
		{
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					activity.finish();
				}
			});
		}
		dialog.show();
	}
}
