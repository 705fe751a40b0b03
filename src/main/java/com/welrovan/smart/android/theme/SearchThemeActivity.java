/*
 * After each edit to the search box, runs a case-insensitive substring search over every theme in
 * ThemesDatabase on the IO thread. The matches are posted to the two-column grid on the main
 * thread. Picking a theme ends the activity with RESULT_OK and the theme's JSON in "THEME" instead
 * of opening it here.
 */
package com.welrovan.smart.android.theme;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.theme.adapter.ThemeListAdapter;
import com.welrovan.smart.android.theme.api.AppExecutors;
import com.welrovan.smart.android.theme.api.db.ThemeEntity;
import com.welrovan.smart.android.theme.api.db.ThemesDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the stored themes whose name holds the typed text; the picked theme goes back to the store
 * (extra "THEME", its JSON), which opens it under its own rules.
 */
public class SearchThemeActivity extends LocalizationFragmentActivity {
    private ThemeListAdapter adapter;
    private View empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_theme);
        empty = findViewById(R.id.text_empty);
        RecyclerView list = findViewById(R.id.recycler_search);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new ThemeListAdapter(this);
        list.setAdapter(adapter);
        EditText search = findViewById(R.id.edit_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so that spaces alone count as an empty query, which finds nothing and
                // hides the empty view.
                search(s.toString().trim());
            }
        });
    }

    private void search(String query) {
        // Locale.ROOT on both sides keeps matching independent of the device language; for
        // example, "Neon" matches "ne" or "EON".
        String lower = query.toLowerCase(Locale.ROOT);
        // The IO executor is a single thread and main-thread posts run in order, so searches
        // finish in the order typed and the last edit's results arrive last.
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            List<ThemeEntity> found = new ArrayList<>();
            if (!lower.isEmpty()) {
                // Each search reads the whole themes table and filters it in memory.
                for (ThemeEntity theme : ThemesDatabase.getInstance(this).themesDao().getAllThemes()) {
                    if (theme.getName().toLowerCase(Locale.ROOT).contains(lower)) found.add(theme);
                }
            }
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                adapter.addItems(found);
                adapter.notifyDataSetChanged();
                // The empty message shows only for a non-empty query with no matches, never for a
                // blank box.
                empty.setVisibility(found.isEmpty() && !lower.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * The caller receives the picked theme in onActivityResult; the store opens it under
     * REQUEST_SEARCH.
     */
    public void openThemeDetail(ThemeEntity theme) {
        setResult(RESULT_OK, new Intent().putExtra("THEME", theme.toJSonString()));
        finish();
    }
}
