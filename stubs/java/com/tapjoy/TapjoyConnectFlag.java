// Stand-in for the Tapjoy SDK's TapjoyConnectFlag: keys of the flags given to Tapjoy.connect.
package com.tapjoy;

public class TapjoyConnectFlag {
    public static final String ENABLE_LOGGING = "TJC_OPTION_ENABLE_LOGGING";
}
