package net.mivorio.dev459376.app636508;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	/**
	 * Prefers ARGB_8888 decoding, at four bytes per pixel.
	 */
	@Override
    public final void a(f_2 builder) {
		// Apply options like setting your preferred Bitmap.Config.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
