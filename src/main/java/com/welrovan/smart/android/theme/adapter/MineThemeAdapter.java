/*
 * Lists the themes installed on the device, or one empty placeholder row when there are none, and
 * applies a theme when its row is tapped. updatePackages reads the applied package on the IO
 * executor, asks ProUtils for installed themes, and in the callback refills the list and redraws
 * if the activity is still alive. Binding fills the name, loads the thumbnail from the theme's own
 * package or from this app, and marks the applied theme. A tap goes to onApplyThemeClicked, which
 * chooses between a reset prompt, opening the theme directly, sending an apply intent to the theme
 * package, or asking the user to install the launcher.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.image.ThemeAssetUri;
import com.welrovan.smart.android.theme.utils.ProUtils;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

public class MineThemeAdapter extends BaseThemeAdapter {

    public MineThemeAdapter(Activity activity) {
        super(activity);

        // A cell is the screen width divided by 2.1, with a height 1.6166 times that width; for
        // example, 1080 px gives 514 by 831.
        float cellWidth = mActivity.getResources().getDisplayMetrics().widthPixels / 2.1f;

        size = new int[] {(int) cellWidth, (int) (cellWidth * 1.6166f)};
    }


    /**
     * The field is declared after the constructor but is still assigned there, since Java field
     * order does not affect constructor assignment.
     */
    protected final int[] size;


    @Override
    public int getItemViewType(int position) {

        // An empty list yields one TYPE_EMPTY row; this must stay in step with getItemCount
        // returning 1 for the same case.
        if (mItemList.size() == 0) {
            return TYPE_EMPTY;
        }

        return TYPE_ITEM;
    }


    @Override
    public int getItemCount() {
        if (mItemList.size() == 0)
            return 1;

        return mItemList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The type check skips the empty placeholder holder, so mItemList.get is never called
        // while the list is empty.
        if (viewHolder instanceof MineThemeItemViewHolder) {
            MineThemeItemViewHolder holder = (MineThemeItemViewHolder) viewHolder;
            ThemeEntity model = mItemList.get(position);

            holder.tvName.setText(model.getName());

            if (!(mActivity instanceof LocalizationFragmentActivity) || !((LocalizationFragmentActivity) mActivity).isTablet()) {
                // Even positions take the wide gap on the left; here the wide gap is only twice
                // the base gap, for example 6 px becomes 12 px.
                boolean isEnd = position % 2 == 0;

                holder.itemView.setPadding(isEnd ? holder.padding : holder.initPadding, holder.initPadding, isEnd ? holder.initPadding: holder.padding, holder.initPadding);
            }

            RequestOptions requestOptions = new RequestOptions()
                    .transform(new CenterCrop(), new RoundedCorners(holder.initPadding * 2));

            // Resource themes take their thumbnail from the theme's own package, local themes take
            // it from this app's package, and any other type loads nothing.
            if (model.getType() == ThemeEntity.ResourceType.TYPE_RESOURCE) {
                Glide.with(mActivity.getApplicationContext())
                        .load(new ThemeAssetUri(model.getPackageName(), model.getThumb()))
                        .apply(requestOptions)
                        .into(holder.imImage);
            } else if (model.getType() == ThemeEntity.ResourceType.TYPE_LOCAL) {
                Glide.with(mActivity.getApplicationContext())
                        .load(new ThemeAssetUri(mActivity.getPackageName(), model.getThumb()))
                        .apply(requestOptions)
                        .into(holder.imImage);
            }

            Log.e("" + model.getName(), "applied:" + applied + "  " + model.getPackageName());
            // Unlike the base holder, a non-applied row uses GONE, so the mark takes no space.
            holder.imApplied.setVisibility(model.isApplied(applied) ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(v -> {
                // Only the package name is captured, and onApplyThemeClicked decides what applying
                // means.
                onApplyThemeClicked(model.getPackageName());
            });
        }
    }

    /**
     * Asks before resetting; the positive button applies the fixed package through
     * ThemeUtils.applyTheme, and the null negative listener only dismisses the dialog.
     */
    private void showAlertDefault(final Activity ac) {
        AlertDialog dialog = new AlertDialog.Builder(ac)
                .setTitle(R.string.reset_theme_title)
                .setMessage(R.string.reset_theme_message)
                .setPositiveButton(R.string.reset_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThemeUtils.applyTheme(ac, "com.welrovan.smart.android");
                    }
                })
                .setNegativeButton(R.string.reset_btn_no, null)
                .create();

        dialog.show();
    }

    /**
     * This method is static so that callers without an adapter can show the install prompt; the
     * positive button opens the market page for LAUNCHER_PACKAGE_.
     */
    public static void noLauncherInstalled(final Activity ac) {
        AlertDialog dialog = new AlertDialog.Builder(ac)
                .setTitle(R.string.launcher_name)
                .setMessage(R.string.launcher_info)
                .setPositiveButton(R.string.btn_download_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ThemeUtils.openMarketPackage(ac, ThemeUtils.LAUNCHER_PACKAGE_);
                    }
                })
                .setNegativeButton(R.string.btn_install_later, null)
                .create();

        dialog.show();
    }

    public void onApplyThemeClicked(String packageName) {
        // Branch order matters: the launcher's own package always leads to the reset prompt, even
        // on beta or example builds. packageName must be non-null or equals throws.
        if (packageName.equals(ThemeUtils.LAUNCHER_PACKAGE_)) {
            showAlertDefault(mActivity);
        } else if (mActivity.getPackageName().endsWith(".beta") || mActivity.getPackageName().contains("example")) {
            BaseThemeDetailActivity.openTheme(mActivity, packageName);
        } else if (ThemeUtils.get().isLauncherInstalled(mActivity)) {
            // The apply action is aimed at the theme package; if starting it throws, the theme
            // app's launch intent is tried next, and any failure there is swallowed.
            try {
                mActivity.startActivity(new Intent("com.welrovan.smart.android.intent.action.APPLY_THEME").setPackage(packageName));
            } catch (Exception e) {
                try {
                    mActivity.startActivity(mActivity.getPackageManager().getLaunchIntentForPackage(packageName));
                } catch (Exception ignored) {}

            }
        } else {
            noLauncherInstalled(mActivity);
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.adapter_item_theme_local, parent, false);
        return new MineThemeItemViewHolder(view);
    }

    @Override
    public void updatePackages() {
        // The applied package is read on the IO executor before installed themes are fetched, so
        // the isApplied checks in the next bind see the fresh value.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {

            applied = ThemeUtils.get().getThemePackage(mActivity.getApplicationContext());

            ProUtils.INSTANCE.getInstalledThemes(mActivity.getApplicationContext(), themeEntities -> {

                // The list is refilled and redrawn only while the activity is neither destroyed
                // nor finishing.
                if (mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {

                    addItems(themeEntities);
                    notifyDataSetChanged();
                }
            });
        });
    }

    /**
     * This holder is separate from ThemeItemViewHolder and has a wide gap of twice the base
     * padding; its private fields are still readable from onBindViewHolder because it is a nested
     * class.
     */
    private static class MineThemeItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvName;
        private final ImageView imImage;
        private final ImageView imApplied;

        final int initPadding;
        final int padding;

        public MineThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_theme_name);
            imImage = itemView.findViewById(R.id.im_theme_thumb);
            // The applied mark uses im_theme_applied here, while the base holder uses im_theme_dl.
            imApplied = itemView.findViewById(R.id.im_theme_applied);

            initPadding = itemView.getPaddingStart();
            padding = initPadding * 2;
            itemView.setPadding(initPadding, initPadding, initPadding, initPadding);
        }
    }
}
