// Stand-in for the Tenjin SDK's TenjinSDK: one instance per API key; records connects (CONNECTS)
// and events (EVENTS: the name, or "name=value" when a value is sent) for tests to read.
// No network.
package com.tenjin.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TenjinSDK {

    public static final List<String> CONNECTS = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<String, TenjinSDK> sInstances = new HashMap<String, TenjinSDK>();

    private final String mApiKey;

    private TenjinSDK(String apiKey) {
        mApiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK sdk = sInstances.get(apiKey);
        if (sdk == null) {
            sdk = new TenjinSDK(apiKey);
            sInstances.put(apiKey, sdk);
        }
        return sdk;
    }

    /** Records the API key it connected with. */
    public void connect() {
        CONNECTS.add(mApiKey);
    }

    public void eventWithName(String name) {
        EVENTS.add(name);
    }

    public void eventWithNameAndValue(String name, int value) {
        EVENTS.add(name + "=" + value);
    }
}
