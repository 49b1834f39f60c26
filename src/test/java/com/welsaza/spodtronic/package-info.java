/** Real graphics for every test here, so all of them share one Robolectric sandbox. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.welsaza.spodtronic;

import org.robolectric.annotation.GraphicsMode;
