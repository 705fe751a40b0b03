package com.welrovan.smart.android.news;

/**
 * What the news page asks of the home screen.
 */
public interface IOnNewsLayoutListener {
    void onSearchSetting();

    void onSwithToGameClicked();

    void onSearchClicked();

    boolean isProInstalled();
}
