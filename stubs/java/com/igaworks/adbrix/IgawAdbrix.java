// Stand-in for the IGAWorks Adbrix SDK's IgawAdbrix: records each retention name in RETENTIONS
// for tests to read. No network.
package com.igaworks.adbrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgawAdbrix {

    public static final List<String> RETENTIONS = Collections.synchronizedList(new ArrayList<String>());

    public static void retention(String name) {
        RETENTIONS.add(name);
    }
}
