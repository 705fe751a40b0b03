// Stand-in for the Taboola SDK (content recommendation service): the feed unit is a plain view.
package com.taboola.android;

public class TBLPublisherInfo {
    public TBLPublisherInfo(String publisherId) {
    }
}
