// Stand-in for Google UMP consent (an outside service): the update succeeds, no form is needed and ads may then be requested.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
