/*
 * Lets Glide load an image from an asset file shipped inside another installed package. Glide asks
 * the Factory for a loader, and the loader turns a ThemeAssetUri into LoadData keyed on the model
 * itself. Its fetcher opens the asset through a package context for model.packageName and hands
 * the stream to Glide. The stream stays in the fetcher until Glide calls cleanup to close it.
 */
package com.welrovan.smart.android.theme.image;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a ThemeAssetUri by opening the asset through the theme package's own context.
 */
public class ThemeAssetLoader implements ModelLoader<ThemeAssetUri, InputStream> {
    /**
     * The application context from Factory; a package context is created from it on each load.
     */
    private final Context context;

    ThemeAssetLoader(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull ThemeAssetUri model, int width, int height, @NonNull Options options) {
        // ObjectKey relies on ThemeAssetUri.equals and hashCode, so the cache key covers only
        // package and path.
        return new LoadData<>(new ObjectKey(model), new DataFetcher<InputStream>() {
            private InputStream stream;

            @Override
            public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
                try {
                    // createPackageContext throws when the package is not installed, and open
                    // throws IOException for a missing asset; both end in onLoadFailed.
                    stream = context.createPackageContext(model.packageName, 0).getAssets().open(model.path);
                    callback.onDataReady(stream);
                } catch (Exception e) {
                    // IO failures pass through unchanged, and any other failure, such as a missing
                    // package, is wrapped in an IOException.
                    callback.onLoadFailed(e instanceof IOException ? (IOException) e : new IOException(e));
                }
            }

            @Override
            public void cleanup() {
                try {
                    // Null when loadData failed before the stream opened; close errors are ignored
                    // since the load is over.
                    if (stream != null) stream.close();
                } catch (IOException ignored) {
                }
            }

            // The open in loadData runs synchronously, so there is nothing to interrupt.
            @Override
            public void cancel() {
            }

            @NonNull
            @Override
            public Class<InputStream> getDataClass() {
                return InputStream.class;
            }

            @NonNull
            @Override
            public DataSource getDataSource() {
                // LOCAL, because the bytes come from a package installed on the device.
                return DataSource.LOCAL;
            }
        });
    }

    @Override
    public boolean handles(@NonNull ThemeAssetUri model) {
        // Glide skips this loader for a null or empty path. packageName is not checked here, so an
        // unknown package fails later, in loadData.
        return model.path != null && !model.path.isEmpty();
    }

    public static class Factory implements ModelLoaderFactory<ThemeAssetUri, InputStream> {
        private final Context context;

        public Factory(Context context) {
            // Application context, so the loaders Glide keeps do not pin an activity.
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public ModelLoader<ThemeAssetUri, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ThemeAssetLoader(context);
        }

        @Override
        public void teardown() {
        }
    }
}
