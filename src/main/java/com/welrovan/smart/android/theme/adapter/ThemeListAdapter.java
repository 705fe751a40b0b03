/*
 * Shows every item of the list held by BaseThemeAdapter as the same kind of theme tile. Each tile
 * is bound with the package of the applied theme so it can mark that theme. updatePackages reads
 * that package again and redraws all tiles, and the store calls it from onResume.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.theme.R;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

/**
 * A grid of catalog themes: the store's categories, a theme's related themes and search results.
 */
public class ThemeListAdapter extends BaseThemeAdapter {

    public ThemeListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type at every position, so there are no header or footer rows.
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        return new ThemeItemViewHolder(inflater.inflate(R.layout.adapter_item_theme, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ThemeItemViewHolder) holder).onBind(mActivity, mItemList.get(position), applied);
    }

    @Override
    public void updatePackages() {
        // Fetched once for the whole list rather than per tile; onBindViewHolder passes this field
        // to every tile.
        applied = ThemeUtils.get().getThemePackage(mActivity);
        notifyDataSetChanged();
    }
}
