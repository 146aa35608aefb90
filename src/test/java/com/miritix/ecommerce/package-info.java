/** Every test of the app draws with Robolectric's native graphics, so one sandbox serves them all. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.miritix.ecommerce;

import org.robolectric.annotation.GraphicsMode;
