/*
 * Supplies the shared base for theme grid adapters: it keeps the list of theme entries and the
 * package of the currently applied theme, which is read once from ThemeUtils when the adapter is
 * built. onCreateViewHolder sends the header and empty view types to a plain holder over the empty
 * layout, and it hands the item type to the subclass through onCreateItemViewHolder.
 * ThemeItemViewHolder binds one theme: two-column edge padding, a rounded Glide thumbnail,
 * install, applied and premium badges, and a click action chosen by the hosting activity's class.
 * Subclasses supply the item count, the binding and updatePackages.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.SearchThemeActivity;
import com.welrovan.smart.android.theme.ThemesCollectionActivity;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * TYPE_ITEM is 0, which is what RecyclerView.Adapter.getItemViewType returns by default, so a
     * subclass that does not override it gets item holders for every row.
     */
    protected static final int TYPE_EMPTY = 1;
    protected static final int TYPE_HEADER = 2;
    public static final int TYPE_ITEM = 0;

    protected final LayoutInflater inflater;
    protected final Activity mActivity;
    /**
     * The list reference is final and is refilled in place by addItems, so subclasses can keep
     * indexing it by adapter position.
     */
    protected final List<ThemeEntity> mItemList = new ArrayList<>();

    /**
     * Compared against each entry through isApplied to decide whether the applied mark is shown;
     * subclasses may refresh it before rebinding.
     */
    protected String applied;

    public BaseThemeAdapter(Activity activity) {
        this.mActivity = activity;
        inflater = LayoutInflater.from(activity);
        applied = ThemeUtils.get().getThemePackage(activity);
    }

    /**
     * Replaces the contents rather than appending, and sends no change notification, so the caller
     * must notify afterwards, as MineThemeAdapter.updatePackages does.
     */
    public void addItems(List<ThemeEntity> themes) {
        mItemList.clear();
        mItemList.addAll(themes);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Header and empty rows inflate the same layout into a HeaderViewHolder; attachToRoot is
        // false because RecyclerView attaches the view itself.
        if (viewType ==  TYPE_HEADER) {
            View view = inflater.inflate(R.layout.adapter_item_empty, parent, false);
            return new BaseThemeAdapter.HeaderViewHolder(view);
        }
        if (viewType ==  TYPE_EMPTY) {
            View view = inflater.inflate(R.layout.adapter_item_empty, parent, false);
            return new BaseThemeAdapter.HeaderViewHolder(view);
        }

        if (viewType == TYPE_ITEM) {
            return onCreateItemViewHolder(parent);
        }

        // Any view type other than the three constants fails fast, so a subclass that adds a type
        // must also handle it here.
        throw new RuntimeException("Invalid view type " + viewType);
    }

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent);

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ThemeItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvName;
        public final ImageView imImage;
        public final ImageView imApplied;
        public final ImageView imPro;
        public final TextView tvDownloads;

        final int initPadding;
        final int padding;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_theme_name);
            imImage = itemView.findViewById(R.id.im_theme_thumb);
            imApplied = itemView.findViewById(R.id.im_theme_dl);
            imPro = itemView.findViewById(R.id.im_theme_pro);
            tvDownloads = itemView.findViewById(R.id.theme_downloads);


            // The layout's start padding is the base gap, and the wide gap is four times that; for
            // example, 8 px gives 32 px.
            initPadding = itemView.getPaddingStart();
            padding = initPadding * 4;
            // Resets all sides to the base gap so every holder starts symmetric before onBind
            // picks a wide side.
            itemView.setPadding(initPadding, initPadding, initPadding, initPadding);
        }

        public void onBind(final Activity mActivity, final ThemeEntity model, final String applied) {
            onBind(mActivity, model, applied, false);
        }

        public void onBind(final Activity mActivity, final ThemeEntity model, final String applied, boolean header) {

            // Only non-tablet hosts get the two-column edge padding; tablet hosts and
            // non-localization activities keep the uniform padding.
            if (!(mActivity instanceof LocalizationFragmentActivity) || !((LocalizationFragmentActivity) mActivity).isTablet()) {

                // A header row shifts the parity. Without a header, position 2 gives 0 == 0, so
                // isEnd is true; with a header, position 3 gives 1 == 1, so isEnd is true.
                boolean isEnd = getBindingAdapterPosition() % 2 == (header ? 1 : 0);

                // isEnd puts the wide gap on the left and the base gap on the right; otherwise the
                // two are swapped.
                itemView.setPadding(isEnd ? padding : initPadding, initPadding, isEnd ? initPadding : padding, initPadding);
            }

            tvName.setText(model.getName());

            // The corner radius equals the wide gap, four times the start padding.
            RequestOptions requestOptions = new RequestOptions()
                    .transform(new CenterCrop(), new RoundedCorners(initPadding * 4));

            // The request uses the application context; a 40%-size thumbnail loads first, and the
            // placeholder and error drawables follow the static dark flag.
            RequestBuilder<Drawable> request = Glide.with(itemView.getContext().getApplicationContext())
                    .load(model.getThumb())
                    .thumbnail(0.4f)
                    .apply(requestOptions)
                    .placeholder(ThemesCollectionActivity.isDark ? R.drawable.empty_cover_dark : R.drawable.empty_cover)
                    .error(ThemesCollectionActivity.isDark ? R.drawable.empty_cover_dark :R.drawable.empty_cover);

            request.into(imImage);

            // The install icon is looked up on every bind and may be absent from the layout, so it
            // is updated only when found.
            ImageView install = itemView.findViewById(R.id.im_play_store);
            if (install != null) {
                install.setImageResource(model.isInstalled() ? R.drawable.ic_download_done : R.drawable.ic_theme_google_play);
            }

            tvDownloads.setText(model.getDownloads() + "+");

            // INVISIBLE keeps the mark's space, so the card layout does not shift between applied
            // and other themes.
            imApplied.setVisibility(model.isApplied(applied) ? View.VISIBLE : View.INVISIBLE);

            // The pro badge shows for a premium theme that is not applied, except inside a detail
            // activity.
            imPro.setVisibility(model.isPremium() && !model.isApplied(applied) && !(mActivity instanceof BaseThemeDetailActivity) ? View.VISIBLE : View.GONE);
            if (model.isPremium() && !model.isApplied(applied)) {
                Glide.with(imPro).asGif().load(R.drawable.ic_pro_anim).into(imPro);
            } else {
                // Clearing with resource 0 stops a recycled holder from showing the previous row's
                // animation.
                imPro.setImageResource(0);
            }

            // Detail and collection or search hosts handle the click themselves; any other host
            // starts the detail screen for a result, passing the entry as JSON under "THEME".
            itemView.setOnClickListener(v -> {

                if (mActivity instanceof BaseThemeDetailActivity) {
                    ThemeUtils.openThemePage(mActivity, model);
                } else if (mActivity instanceof ThemesCollectionActivity) {
                    ((ThemesCollectionActivity) mActivity).openThemeDetail(model);
                } else if (mActivity instanceof SearchThemeActivity) {
                    ((SearchThemeActivity) mActivity).openThemeDetail(model);
                } else {
                    mActivity.startActivityForResult(BaseThemeDetailActivity.getLaunchIntent(mActivity)
                            .putExtra("THEME", model.toJSonString()), ThemesCollectionActivity.REQUEST_DETAIL);
                }

            });
        }
    }

    public abstract void updatePackages();

    /**
     * Rounds dp times the screen density; for example, 16 dp at a density of 2.75 gives 44 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
