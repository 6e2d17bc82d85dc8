// Stand-in for the IAB Open Measurement SDK's AdEvents (partner build com.iab.omid.library.cloudxio), which no
// registry serves: enforces the order of the events, which go nowhere.
package com.iab.omid.library.cloudxio.adsession;

public final class AdEvents {
    private final AdSession session;
    private boolean impressionOccurred;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) {
            throw new IllegalArgumentException("AdSession is required");
        }
        return new AdEvents(session);
    }

    public void loaded() {
        if (!session.started || session.finished) {
            throw new IllegalStateException("AdSession is not started");
        }
    }

    public void impressionOccurred() {
        if (session.configuration.impressionOwner != Owner.NATIVE) {
            throw new IllegalStateException("Impression is not owned by native");
        }
        if (!session.started || session.finished) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (impressionOccurred) {
            throw new IllegalStateException("Impression already occurred");
        }
        impressionOccurred = true;
    }
}
