// Stand-in for Google's mobile ads SDK, which is not served: an ad service, not rebuilt. Only the members the app calls.
package com.google.android.gms.ads;

/** No banner is ever shown by the stand-in, so its lifecycle calls have nothing to do. */
public class AdView {
    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
