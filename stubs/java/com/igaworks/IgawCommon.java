// Stand-in for the IGAWorks SDK's IgawCommon: records each call ("startApplication",
// "startSession", "endSession") in CALLS for tests to read. No network.
package com.igaworks;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgawCommon {

    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    public static void startApplication(Context context) {
        CALLS.add("startApplication");
    }

    public static void startSession(Context context) {
        CALLS.add("startSession");
    }

    public static void endSession() {
        CALLS.add("endSession");
    }
}
