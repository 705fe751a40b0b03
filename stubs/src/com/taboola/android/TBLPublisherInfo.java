// Stand-in for the Taboola SDK (content recommendation service): the feed unit is a plain view.
package com.taboola.android;

public class TBLPublisherInfo {
    private final String publisherId;

    public TBLPublisherInfo(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getPublisherId() {
        return publisherId;
    }
}
