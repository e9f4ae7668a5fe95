/*
 * Indeterminate progress dialog drawn from the progress_box layout in an untitled, transparent
 * window. Build it through setup, because the no-title feature has to be requested before onCreate
 * sets the content view when the dialog is first shown.
 */
package com.zalmelix.thelahorelyceum;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class ProgressBox extends ProgressDialog {
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.progress_box);
	}

	ProgressBox(Context context) {
		super(context);
	}

	public static ProgressBox setup(Context context) {
		return setup(context, false);
	}

	/**
	 * Touches outside never dismiss the box; canCancel governs only whether Back cancels it, and
	 * the one-argument form passes false.
	 */
	public static ProgressBox setup(Context context, boolean canCancel) {
		ProgressBox pbWorking = new ProgressBox(context);
		pbWorking.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pbWorking.setCanceledOnTouchOutside(false);

		Window window = pbWorking.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		pbWorking.setIndeterminate(true);
		pbWorking.setCancelable(canCancel);

		return pbWorking;
	}
}
