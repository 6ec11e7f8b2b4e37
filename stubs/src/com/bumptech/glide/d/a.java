/*
 * Stand-in for Glide's module interface, as this app's build of Glide names it (com.bumptech.glide.d.a).
 * Only the member that GlideConfiguration implements.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    /** Applies the module's options to the Glide builder. */
    void a(f_2 builder);
}
