package com.dralerio.lagureggaeindonesia;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder){
        // ARGB_8888 keeps full alpha and colour precision, four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
