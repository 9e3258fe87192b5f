package com.tormetor.xedflixedu.com.tormetor.vendor.amplitude;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The AppGlideModule implementation used to configure Glide for the entire
 * application.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
