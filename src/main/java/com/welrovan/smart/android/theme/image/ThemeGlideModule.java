/*
 * Hooks ThemeAssetLoader into Glide's registry so ThemeAssetUri models load as InputStreams, and
 * leaves Glide's builder options untouched.
 */
package com.welrovan.smart.android.theme.image;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Registers ThemeAssetLoader with Glide; the manifest names it as a GlideModule.
 */
@SuppressWarnings("deprecation")
public class ThemeGlideModule implements GlideModule {
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append places this factory after the loaders Glide already has for the model and data
        // classes.
        registry.append(ThemeAssetUri.class, InputStream.class, new ThemeAssetLoader.Factory(context));
    }
}
