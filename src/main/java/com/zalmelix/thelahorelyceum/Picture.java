/*
 * Shows one image full-screen in a TouchImageView, loaded from the URL passed in the "Picture"
 * extra, and offers a Download menu item. Download first asks Common for write permission. If that
 * is granted, it queues the file with the system DownloadManager and records the returned id
 * through Common.addToDownloads.
 */
package com.zalmelix.thelahorelyceum;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class Picture extends AppCompatActivity {
    protected String sPicture;
    protected DownloadManager dManager;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
        setContentView(R.layout.picture);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		sPicture = getIntent().getStringExtra("Picture");
        GlideApp
				.with(this)
				.load(sPicture)
				.placeholder(R.mipmap.placeholder)
				.transition(DrawableTransitionOptions.withCrossFade())
				.into((TouchImageView) findViewById(R.id.ivPicture))
		;

        dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.picture, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem objMenuItem) {
		int iItemId = objMenuItem.getItemId();

		if (iItemId == R.id.iDownload) {
			// Without write permission nothing is queued and the item is reported as not handled.
			if (!Common.checkWritePermission(this, this)) return false;
			Toast.makeText(this, "Starting download ...", Toast.LENGTH_LONG).show();
			long lId = dManager.enqueue(Common.downloadFile(getBaseContext(), sPicture));
			Common.addToDownloads(getBaseContext(), lId);
		}
		else if (iItemId == android.R.id.home) {
			super.onBackPressed();
			return true;
		}

		// After a download is queued, control falls through to here, so super decides the return
		// value.
		return super.onOptionsItemSelected(objMenuItem);
	}
}
