/*
 * Stand-in for the ad network: it keeps the ad unit, the network's app id and the interval the
 * game sets, and never has an ad loaded unless a test sets `loaded` itself. show() shows nothing.
 */
package app.services;

import android.util.Log;

public class AdsControl {
    public long interval;
    public boolean loaded;
    AdUnit adUnit;
    AdNetwork adNetwork;

    public class AdUnit {
        final String id;

        public AdUnit(String id) {
            this.id = id;
            adUnit = this;
        }
    }

    public class AdNetwork {
        final String appId, signature;

        public AdNetwork(String appId, String signature) {
            this.appId = appId;
            this.signature = signature;
            adNetwork = this;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("Ads", "ad shown: " + (adUnit == null ? null : adUnit.id));
    }
}
