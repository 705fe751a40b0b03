// Stand-in for the Taboola SDK (content recommendation service): the feed unit is a plain view.
package com.taboola.android;

public class Taboola {
    public static void init(TBLPublisherInfo info) {
    }

    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        return new TBLClassicPage(pageUrl, pageType);
    }
}
