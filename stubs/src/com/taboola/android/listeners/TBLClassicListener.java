// Stand-in for the Taboola SDK (content recommendation service): the feed unit is a plain view.
package com.taboola.android.listeners;

public abstract class TBLClassicListener {
    public boolean onItemClick(String itemId, String placementName, String itemUrl, boolean isOrganic, String clickId) {
        return true;
    }

    public void onUpdateContentCompleted() {
    }

    public void onAdReceiveSuccess() {
    }

    public void onAdReceiveFail(String reason) {
    }

    public void onEvent(int eventType, String description) {
    }

    public void onTaboolaWidgetOnTop() {
    }

    public void onResize(int height) {
    }
}
