// Stand-in for Unity LevelPlay (ad service): init succeeds, loads report success on the main thread, a shown ad closes at once, a banner is a plain view.
package com.unity3d.mediation;

public class LevelPlayAdError {
    private final int code;
    private final String message;

    public LevelPlayAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
