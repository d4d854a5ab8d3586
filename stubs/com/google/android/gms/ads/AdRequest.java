/*
 * Stand-in for Google Mobile Ads' AdRequest. Ads are a service that reaches Google's ad servers,
 * which no machine here may do; this holds only what MainActivity calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
