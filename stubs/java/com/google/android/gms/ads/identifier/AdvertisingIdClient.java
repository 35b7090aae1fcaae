// Stand-in for Google Play services' AdvertisingIdClient: hands out an advertising ID that is
// made once per install and kept in the app's own preferences file; tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }

    /** The Play services exceptions are declared for callers; this stand-in never throws them. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Play services throws when this is called on the main thread; this stub runs on any
        // thread.
        SharedPreferences sp = context.getSharedPreferences("stand_in_advertising_id", Context.MODE_PRIVATE);
        String id = sp.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            if (!sp.edit().putString("id", id).commit()) {
                throw new IOException("could not store the advertising id");
            }
        }
        return new Info(id, false);
    }
}
