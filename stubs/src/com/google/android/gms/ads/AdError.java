// Stand-in for the Google Mobile Ads SDK (ad service): loads report success on the main thread, a shown ad is dismissed at once, a banner is a plain view.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
