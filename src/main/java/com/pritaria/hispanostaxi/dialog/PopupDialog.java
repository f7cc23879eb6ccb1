/*
 * Builds and shows an untitled two-button alert that can be closed only by a button, since Back is
 * disabled.
 */
package com.pritaria.hispanostaxi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class PopupDialog {
	/**
	 * Each listener runs when its button is clicked, and AlertDialog dismisses the dialog after
	 * either click.
	 */
	public static void showAlertDialog(Context context, String msg, String okTxt, String cancelTxt, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(null);
		alertBuilder.setMessage(msg);
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton(okTxt, okListener);
		alertBuilder.setNegativeButton(cancelTxt, cancelListener);
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}
}
