package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Decode as ARGB_8888: full colour and alpha, four bytes per pixel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
