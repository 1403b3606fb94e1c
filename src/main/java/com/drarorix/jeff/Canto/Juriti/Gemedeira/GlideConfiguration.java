/*
 * Glide module that makes decoding prefer full ARGB_8888 bitmaps, with alpha and four bytes per
 * pixel, and registers no extra components.
 */
package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(android.content.Context context, GlideBuilder builder) {
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
	}
}
