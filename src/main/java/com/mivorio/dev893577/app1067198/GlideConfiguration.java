package com.mivorio.dev893577.app1067198;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

  @Override
  public void a(f_2 builder) {
    // Prefers ARGB_8888 decoding, at four bytes per pixel instead of RGB_565's two.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
