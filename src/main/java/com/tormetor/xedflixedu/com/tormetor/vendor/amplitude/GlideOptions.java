package com.tormetor.xedflixedu.com.tormetor.vendor.amplitude;

import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions that GlideRequests keeps as its own.
 */
public final class GlideOptions extends RequestOptions {
}
