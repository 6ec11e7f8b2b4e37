/*
 * Glide module that asks Glide to prefer 32-bit ARGB_8888 bitmaps when decoding.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
    public final void applyOptions(Context context, GlideBuilder builder) {
		// Apply options like setting your preferred Bitmap.Config.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * No loaders or decoders are added, so Glide's defaults stay in place.
	 */
	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
