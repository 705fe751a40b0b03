package com.welrovan.smart.android.theme.api;

import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.CatItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of the theme catalog sync.
 */
public interface RequestService {
    interface IOnResponseListener {
        void onLoadingFinish(boolean success);
    }

    interface IThemeSyncListener {
        void onError(String message, List<ThemeEntity> installedThemes);

        /**
         * fromServer is false when the catalog came from the cached copy.
         */
        void setResult(AppModel appModel, ArrayList<CatItem> categories, boolean fromServer);
    }
}
