package net.brinotor.app_apartment2_android;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions type. GlideRequests wraps any other RequestOptions in one of these
 * (new GlideOptions().apply(other)); no extra options are defined.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    public GlideOptions() {
    }
}
