package core.device.request;

import core.Tinlet;

import javax.microedition.io.ConnectionNotFoundException;

public final class PlatformRequest {

    /**
     * Hands the URL to the platform; true when the MIDlet must exit before the request is served.
     */
    public static boolean send(Tinlet app, String url) throws ConnectionNotFoundException {
        // A ConnectionNotFoundException from the call passes straight to the caller.
        return app.platformRequest(url);
    }
}
