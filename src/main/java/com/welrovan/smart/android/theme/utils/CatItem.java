package com.welrovan.smart.android.theme.utils;

import com.welrovan.smart.android.theme.api.db.ThemeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * One category of the catalog: its name and its themes.
 */
public class CatItem {
    private final String name;
    private final List<ThemeEntity> themes = new ArrayList<>();

    public CatItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<ThemeEntity> getThemes() {
        return themes;
    }
}
