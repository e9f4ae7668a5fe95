/*
 * Glide module for the app, with manifest-declared Glide modules turned off.
 */
package com.zalmelix.thelahorelyceum;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
	@Override
	public boolean isManifestParsingEnabled() {
		return false;
	}
}
