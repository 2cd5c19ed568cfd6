/*
 * Empty AppGlideModule subclass that sets no Glide options of its own.
 */
package net.brinotor.app_apartment2_android;

import com.bumptech.glide.module.AppGlideModule;

public class MyGlideApp extends AppGlideModule {
}
