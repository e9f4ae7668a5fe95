/*
 * Activity that only shows the offline layout.
 */
package com.zalmelix.thelahorelyceum;

import android.app.Activity;
import android.os.Bundle;

public class Offline extends Activity {
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.offline);
	}
}
