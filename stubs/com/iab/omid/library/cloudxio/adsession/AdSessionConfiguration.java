// Stand-in for the IAB Open Measurement SDK's AdSessionConfiguration (partner build com.iab.omid.library.cloudxio),
// which no registry serves.
package com.iab.omid.library.cloudxio.adsession;

public final class AdSessionConfiguration {
    final Owner impressionOwner;

    private AdSessionConfiguration(Owner impressionOwner) {
        this.impressionOwner = impressionOwner;
    }

    public static AdSessionConfiguration createAdSessionConfiguration(
            CreativeType creativeType, ImpressionType impressionType, Owner impressionOwner,
            Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        if (creativeType == null || impressionType == null || impressionOwner == null) {
            throw new IllegalArgumentException("Creative type, impression type and owner are required");
        }
        // This stub keeps only the impression owner. The real configuration keeps every argument.
        return new AdSessionConfiguration(impressionOwner);
    }
}
