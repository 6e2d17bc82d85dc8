// Stand-in for the IAB Open Measurement SDK's Owner (partner build com.iab.omid.library.cloudxio), which no registry
// serves; only the constants the SDK uses.
package com.iab.omid.library.cloudxio.adsession;

public enum Owner {
    NATIVE,
    NONE
}
