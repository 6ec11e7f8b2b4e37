/*
 * Stand-in for Glide's builder, as this app's build of Glide names it (com.bumptech.glide.f_2).
 * Only the decode-format field that GlideConfiguration sets.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.a_2;

public class f_2 {
    /** The preferred decode format; Glide's own default is RGB_565. */
    public a_2 g = a_2.PREFER_RGB_565;
}
