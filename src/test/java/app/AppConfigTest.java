/*
 * Launches the MIDlet through Host with JAD lines that point the subscription check at a local
 * stub or set up the buy screen, then checks the focus, state and AppConfig flags that result.
 * Before each launch, start clears two AppConfig statics by reflection, because they outlive a
 * MIDlet run inside one JVM. recordPlatformRequests puts a proxy in place of MIDletBridge's
 * emulator to capture platformRequest URLs. tearDown stops the host and the stub and puts the
 * saved emulator back.
 */
package app;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import test.Host;
import util.GameUtil;

/** Start-up properties, the subscription check against stubs/SubscriptionServer.java, the buy screen. */
public class AppConfigTest {
    /**
     * The real emulator, saved by recordPlatformRequests; it stays null in tests that never
     * install the proxy.
     */
    MicroEmulator host;
    /**
     * The URL the proxy captured, or null if the MIDlet made no platform request.
     */
    String requested;

    @After
    public void tearDown() throws Exception {
        Host.stop();
        // The bridge is restored only when a proxy was installed; otherwise it still holds the
        // real emulator.
        if (host != null) {
            MIDletBridge.setMicroEmulator(host);
        }
        Host.stopStub();
    }

    /** Starts the MIDlet with a JAD of these lines; AppConfig's statics begin anew as in a new VM. */
    static GameScreen start(String lines) throws Exception {
        // Without these resets, values a previous test left in AppConfig would carry over into
        // this launch.
        Field f = AppConfig.class.getDeclaredField("buySetupLoaded");
        f.setAccessible(true);
        f.setBoolean(null, false);
        f = AppConfig.class.getDeclaredField("subscriptionState");
        f.setAccessible(true);
        f.setInt(null, 0);
        return Host.start(Host.jad(lines));
    }

    static String subscription(int port) {
        return "Subscription-URL: http://127.0.0.1:" + port + "/subscription\nMserver-SKU-Id: holdem\n"
                + "Mserver-Carrier-Id: 7\nMserver-User-Id: 420000000\nCarrierDeviceId: dev1\n";
    }

    /** The platform of the host records the request and asks the MIDlet to exit first. */
    void recordPlatformRequests() {
        host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        // Only platformRequest is intercepted: it records the URL and answers TRUE
                        // without opening anything, which in MIDP tells the MIDlet it must exit
                        // before the request is served.
                        if (m.getName().equals("platformRequest")) {
                            requested = (String) a[0];
                            return Boolean.TRUE;
                        }
                        // Every other call goes on to the saved emulator by reflection.
                        return m.invoke(host, a);
                    }
                }));
    }

    @Test
    public void unpaidSubscriptionShowsTheRefusalThenTheDemo() throws Exception {
        // This test sends no /paid request to the new stub, so the check gets the unpaid answer.
        GameScreen screen = start(subscription(Host.stub("SubscriptionServer")));
        // Polls at most 50 single frames for focus 62; the assert below fails if it never appears.
        for (int i = 0; i < 50 && screen.getFocusIndex() != 62; i++) {
            Host.frames(screen, 1);
        }
        assertEquals(62, screen.getFocusIndex());
        assertTrue(AppConfig.isDemo());
        assertFalse(AppConfig.isMultiplayerEnabled());
        screen.applyAction(16);                 // OK: the main menu
        screen.applyAction(68);                 // Play online: the demo opens the buy menu instead
        assertEquals(15, screen.getFocusIndex());
        // State 16 is the one past the demo gate that the online tests jump to, and the demo must
        // not reach it.
        assertTrue(screen.getState() != 16);
    }

    @Test
    public void paidAnswerOnlyFromTheTestsOwnRequestGoesToState8() throws Exception {
        int port = Host.stub("SubscriptionServer");
        // The POST reaches the stub before the MIDlet starts, so the MIDlet's own request gets the
        // paid answer.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/paid").openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        GameScreen screen = start(subscription(port));
        for (int i = 0; i < 50 && screen.getState() != 8; i++) {
            Host.frames(screen, 1);
        }
        assertEquals(8, screen.getState());
        assertTrue(screen.getFocusIndex() != 62);
    }

    @Test
    public void buyScreenShowsTheLabelAndItsKeyHandsTheStoreToThePlatformAndExits() throws Exception {
        GameScreen screen = start("HO-BuySetup: menu,exit\nHO-Label-en-GB: Get \\u0050oker now, full version\n"
                + "HO-URL-en-GB: http://127.0.0.1/store\n");
        recordPlatformRequests();
        screen.applyAction(69);                 // the buy soft key
        assertEquals(15, screen.getFocusIndex());
        assertEquals("Get Poker now, f", GameUtil.getString(5));
        assertTrue(AppConfig.canExit() && AppConfig.canShowMenu());
        // The left soft key hands the HO-URL-en-GB address to the proxy, which records it.
        Host.key(screen, -6);                   // the buy screen's left soft key
        assertEquals("http://127.0.0.1/store", requested);
        // Three frames give the loop time to end after the platform request.
        Host.frames(screen, 3);
        assertFalse(screen.isRunning());
    }

    @Test
    public void withoutExitInBuySetupTheBuyScreenOffersNoExit() throws Exception {
        GameScreen screen = start("HO-BuySetup: menu\nHO-URL-en-GB: http://127.0.0.1/store\n");
        recordPlatformRequests();
        screen.applyAction(69);
        // This JAD also has no HO-Label line, so string 5 holds the same text as string 379.
        assertEquals(GameUtil.getString(379), GameUtil.getString(5));
        assertFalse(AppConfig.canExit());
        // Without exit in HO-BuySetup the left soft key does nothing: no request and no exit.
        Host.key(screen, -6);
        assertNull(requested);
        assertTrue(screen.isRunning());
    }
}
