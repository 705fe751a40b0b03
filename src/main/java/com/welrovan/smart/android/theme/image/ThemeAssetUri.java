/*
 * Names one asset file inside one installed package, as the model Glide passes to
 * ThemeAssetLoader. equals and hashCode compare both fields with null-tolerant checks, which
 * matters because ThemeAssetLoader uses the model itself as the cache key. toString joins the two
 * fields with a slash.
 */
package com.welrovan.smart.android.theme.image;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * A Glide model: the asset at path inside the installed package packageName.
 */
public class ThemeAssetUri {
    public final String packageName;
    public final String path;

    public ThemeAssetUri(String packageName, String path) {
        this.packageName = packageName;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThemeAssetUri)) return false;
        ThemeAssetUri other = (ThemeAssetUri) o;
        return Objects.equals(packageName, other.packageName) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, path);
    }

    @NonNull
    @Override
    public String toString() {
        return packageName + "/" + path;
    }
}
