/*
 * Holds the app's startup settings as static state read from application properties. init sets the
 * demo and multiplayer flags, picks a fixed locale or a bitmask of offered locales, reads the
 * buy-menu and exit options once, and builds the subscription URL. loadLabel later reads the
 * per-locale label and store URL. The other methods read this shared state to answer conditions,
 * handle soft keys, draw a screen with soft-key text and run the subscription check. Until
 * loadLabel has run, storeUrl stays null, so canShowMenu and canExit return false until then.
 */
package app;

import core.ResourceManager;
import core.graphics.GraphicsContext;
import util.GameUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import ui.screen.BaseScreen;

public final class AppConfig {
	/**
	 * A tag's position here is its bit in languageMask and the index that loadLabel reads through
	 * GameUtil.localeIndex.
	 */
	public static String[] locales = new String[] { 
		"en-GB", "fr-FR", "it-IT", "de-DE", 
		"es-ES", "cs-CZ" 
	};

	private static String locale;
	/**
	 * Bit i set means locales[i] is offered; init clears it and builds it again on each call.
	 */
	private static int languageMask = 0;
	
	private static boolean buySetupLoaded = false;
	private static boolean menuEnabled = false;
	private static boolean exitEnabled = false;
	private static String storeUrl = null;
	private static String label = null;
	private static boolean multiplayerEnabled = true;
	private static boolean demoMode = false;
	private static boolean labelLoaded = false;
	
	private static String subscriptionUrl;
	private static boolean subscriptionEnabled = false;
	/**
	 * Progress of checkSubscription: 0 and 1 are waiting calls, 2 sends the request, 3 means not
	 * subscribed and 4 means subscribed.
	 */
	private static int subscriptionState = 0;
	private static boolean subscribed = false;

	public static void init() {
		// Multiplayer stays on unless the property exists and contains OFF, so "ON" keeps it and
		// "MP-OFF" disables it.
		final String hoMultiplayer = GameScreen.getInstance().getAppProperty2("HOM-Multiplayer");
		
		if (hoMultiplayer != null) {
			multiplayerEnabled = hoMultiplayer.indexOf("OFF") == -1;
		} else {
			multiplayerEnabled = true;
		}
		
		final String hoDemo = GameScreen.getInstance().getAppProperty2("HO-Demo");
		// A missing, empty or non-matching value turns on demo mode, which also overrides the
		// multiplayer flag set above.
		if (hoDemo == null || hoDemo.length() <= 0 || !hoDemo.equals("P3CM3HGOT")) {
			demoMode = true;
			multiplayerEnabled = false;
		}
		
		int localeIndex = -1;
		languageMask = 0;
		
		// A forced locale must equal a tag exactly; an unknown value is ignored and the language
		// list decides instead.
		final String forcedLocale = GameScreen.getInstance().getAppProperty2("Force-Locale");
		if (forcedLocale != null) {
			for (int i = 0; i < locales.length; ++i) {
				if (locales[i].compareTo(forcedLocale) == 0) {
					localeIndex = i;
					break;
				}
			}
		}
		
		// without a known forced locale, the language list decides
		if (localeIndex == -1) {
			final int localeCount = locales.length;
			int availableLocaleCount = 0;
			int firstAvailableLocaleIndex = -1;
			
			final String langList = GameScreen.getInstance().getAppProperty2("HO-LangList");
			if (langList != null) {							
				for (int i = 0; i < localeCount; ++i) {
					// A tag counts if it appears anywhere in the list as a substring, and en-US in
					// the list also enables en-GB. For example, "en-US,de-DE" sets bits 0 and 3,
					// giving mask 9 and a count of 2.
					if (langList.indexOf(locales[i]) >= 0 || 
						(locales[i].compareTo("en-GB") == 0 && langList.indexOf("en-US") >= 0) || 
						(locales[i].compareTo("en-US") == 0 && langList.indexOf("en-GB") >= 0))
					{
						languageMask |= 1 << i;
						
						++availableLocaleCount;
						
						// Ends as the last matching index; it is used only when exactly one tag
						// matched.
						firstAvailableLocaleIndex = i;
					}
				}
			}
			
			// One match fixes the locale. Several matches leave locale null with their bits set,
			// which condition 20 reports. No match sets every bit.
			if (availableLocaleCount == 1) {
				localeIndex = firstAvailableLocaleIndex;
			} else if (availableLocaleCount == 0) {
				for (int i = 0; i < localeCount; ++i) {
					languageMask |= 1 << i;
				}
			}
		}
		
		if (localeIndex != -1) {
			locale = locales[localeIndex];
		} else {
			locale = null;
		}
		
		// The buy setup is read once per process, so later init calls keep the first menu and exit
		// flags.
		if (!buySetupLoaded) {
			String buySetup = GameScreen.getInstance().getAppProperty2("HO-BuySetup");
			if (buySetup != null) {
				menuEnabled = buySetup.indexOf("menu") != -1;
				exitEnabled = buySetup.indexOf("exit") != -1;
			} else {
				exitEnabled = false;
				menuEnabled = false;
			}
			buySetupLoaded = true;
		}
		
		final String subscriptionBase = GameScreen.getInstance().getAppProperty2("Subscription-URL");
		// A missing or empty base disables subscription and leaves any URL built earlier
		// unchanged.
		subscriptionEnabled = subscriptionBase != null && !subscriptionBase.equals("");
		if (subscriptionEnabled) {
			// Builds base?p=..&c=.. with optional source and uuid parts, then msisdn and subid. A
			// required property that is absent is appended as the text null.
			StringBuffer sb = new StringBuffer();
			sb.append(subscriptionBase);
			sb.append("?");
			
			String tmp = GameScreen.getInstance().getAppProperty2("Mserver-SKU-Id");
			sb.append(new StringBuffer().append("p=").append(tmp).toString());
			tmp = GameScreen.getInstance().getAppProperty2("Mserver-Carrier-Id");
			sb.append(new StringBuffer().append("&c=").append(tmp).toString());
			tmp = GameScreen.getInstance().getAppProperty2("HOM_arSource");
			if (tmp != null) {
				sb.append(new StringBuffer().append("&source=").append(tmp).toString());
			}
			
			if ((tmp = GameScreen.getInstance().getAppProperty2("HOM_arPrefix")) != null) {
				sb.append(new StringBuffer().append("&uuid=").append(tmp).toString());
				tmp = GameScreen.getInstance().getAppProperty2("CarrierDeviceId");
				// The device id is appended straight after the uuid prefix, with no separator.
				sb.append(tmp);
			}
			
			tmp = GameScreen.getInstance().getAppProperty2("Mserver-User-Id");
			sb.append(new StringBuffer().append("&msisdn=").append(tmp).toString());
			tmp = GameScreen.getInstance().getAppProperty2("CarrierDeviceId");
			sb.append(new StringBuffer().append("&subid=").append(tmp).toString());
			subscriptionUrl = sb.toString();
		}
		
		int rsk = 0;
		String tmp;
		// A non-numeric value is ignored, and rsk stays 0.
		if ((tmp = GameScreen.getInstance().getAppProperty2("RSK")) != null) {
			try {
				rsk = Integer.parseInt(tmp);
			} catch (NumberFormatException e) {
			}
		}
	}
	
	/**
	 * For example, mask 9 enables indexes 0 and 3.
	 */
	private static boolean isLanguageEnabled(int index) {
		return (languageMask & (1 << index)) != 0;
	}
	
	public static final boolean canShowMenu() {
		// storeUrl is set only by loadLabel, so both checks are false before it runs or when no
		// HO-URL property exists for the locale.
		return menuEnabled && storeUrl != null;
	}
	
	public static final boolean canExit() {
		return exitEnabled && storeUrl != null;
	}
	
	public static final boolean isMultiplayerEnabled() {
		// A failed subscription check (state 3) turns multiplayer off and demo on, whatever the
		// properties said.
		return multiplayerEnabled && subscriptionState != 3;
	}

	public static final boolean isDemo() {
		return demoMode || subscriptionState == 3;
	}
	
	/**
	 * Replaces each escape made of a backslash, u and four hex digits with one character, in
	 * place. A string without such an escape is returned unchanged, and a string holding one
	 * escape shrinks by five characters.
	 */
	private static String unescapeUnicode(String tmp) {
		if (tmp == null) {
			return tmp;
		}
		
		int index = tmp.indexOf("\\u");
		if (index < 0) {
			return tmp;
		}
		
		StringBuffer buffer = new StringBuffer(tmp);
		index = 0;
		
		char[] value = new char[4];
		do {
			// index is already past the backslash, so index - 1 takes the decoded character and
			// the u plus four digits are deleted.
			if (buffer.charAt(index++) == '\\' && buffer.charAt(index) == 'u') {
				buffer.getChars(index + 1, index + 5, value, 0);
				buffer.setCharAt(index - 1, (char)Integer.parseInt(new String(value), 16));
				buffer.delete(index, index + 5);
			}
		} while (index < buffer.length());
		
		return buffer.toString();
	}

	public static void loadLabel() {
		String key = "HO-Label-";
		// The key is HO-Label- plus the tag at GameUtil.localeIndex, for example HO-Label-fr-FR
		// for index 1.
		key = new StringBuffer().append(key).append(locales[GameUtil.localeIndex]).toString();
		label = unescapeUnicode(GameScreen.getInstance().getAppProperty2(key));
		if (label != null && label.length() == 0) {
			label = null;
		}
		
		if (label != null) {
			final int length = label.length();
			// A label longer than 16 characters keeps only its first 16.
			if (length > 16) {
				label = label.substring(0, 16);
			}
		}
		
		// With no usable label, a built-in string is chosen by isDemo, which also depends on the
		// subscription state.
		if (label == null || label.length() == 0) {
			if (isDemo()) {
				label = GameUtil.getString(379);
			} else {
				label = GameUtil.getString(250);
			}
		}
		
		GameUtil.setString(12, GameUtil.getString(16));
		GameUtil.setString(5, label);

		storeUrl = GameScreen.getInstance().getAppProperty2(new StringBuffer().append("HO-URL-").append(locales[GameUtil.localeIndex]).toString());
		
		labelLoaded = true;
	}
	
	/**
	 * Consumes keys 68 and 69. Key 69, or key 68 in demo mode, applies the action; key 68 outside
	 * demo mode changes state to 16. Any other key returns false so the caller can handle it.
	 */
	public static boolean handleSoftKey(int key) {
		switch (key) {
		case 68:
		case 69:
			if (isDemo() || key == 69) {
				GameScreen.getInstance().applyAction(0x3C00 | 17);
			} else {
				GameScreen.getInstance().changeState(16);
			}
			return true;
		}
		
		return false;
	}

	public static void resetSubscriptionKeys() {
		GameScreen.getInstance().applyAction(0x4000 | 17);
	}
	
	public static void handleStopSoundKey(int key) {
		if (key == 59) {
			GameScreen.getInstance().stopSound();
		}
	}
	
	/**
	 * An unknown condition returns false. Cases 23 and 24 read indexes 3 and 2, following the
	 * order of locales, and index 5 has no condition here.
	 */
	public static boolean checkCondition(int condition) {
		switch (condition) {
		case 20:
			return locale == null;
		case 21:
			return isLanguageEnabled(0); // en-GB
		case 22:
			return isLanguageEnabled(1); // "fr-FR"
		case 23:
			return isLanguageEnabled(3); // "de-DE"
		case 24:
			return isLanguageEnabled(2); // "it-IT"
		case 25:
			return isLanguageEnabled(4); // "es-ES"
		}
		
		return false;
	}
	
	/**
	 * Draws inside a full-screen clip that is restored before returning, and always returns true.
	 */
	public static boolean drawScreen(GraphicsContext g) {
        final int width = GameScreen.getInstance().getScreenWidth();
        
        g.save();
        g.setClip(0, 0, width, GameScreen.getInstance().getScreenHeight());
		final int centerX = width >> 1;
        // Resource 165 is requested on each call until it has loaded, unless its state is 14.
        // While it loads, no background is drawn.
        if (!ResourceManager.isLoaded(165) && ResourceManager.getState(165) != 14) {
			ResourceManager.load(165);
		}
        if (ResourceManager.isLoaded(165)) {
			g.setColor(0xFFFFFFFF);
			g.fillRect(0, 0, width, GameScreen.getInstance().getScreenHeight());
			// An image shorter than the screen is drawn at the screen's vertical middle; a taller
			// one starts at the top, so its upper part shows.
			if (ResourceManager.getHeight(165) < GameScreen.getInstance().getScreenHeight()) {
				g.drawImage(165, centerX, GameScreen.getInstance().getScreenHeight() >> 1, 3);
			} else {
				g.drawImage(165, centerX, 0, 17);
			}
		}
		
		final boolean shorten = true;
		g.setColor(GameUtil.getFontColor(3));
		
		final int rowHeight = GameUtil.getFontHeight(3) + 1;
		int y = 0;
		GameScreen.drawFittedString(3, g, 271, 3, centerX, y, 17, width, shorten);
		y += rowHeight;
		GameScreen.drawFittedString(4, g, 270, 3, centerX, y, 17, width, shorten);
		
		// Soft-key text sits one font height plus 2 pixels above the bottom, and each label gets
		// just under half the width; a width of 176 gives 84 pixels.
		final int softKeyY = GameScreen.getInstance().getScreenHeight() - GameUtil.getFontHeight(3) - 2;
		final int softKeyWidth = (width >> 1) - 4;
		GameScreen.drawFittedString(4, g, 29, 3, width - 2, softKeyY, 24, softKeyWidth, shorten);
		
		// The left label is drawn only when canExit holds; the right one is always drawn.
		if (canExit()) {
			GameScreen.drawFittedString(4, g, 5, 3, 2, softKeyY, 20, softKeyWidth, shorten);
		}


		g.restore();
		
		return true;
	}

	public static boolean isSubscriptionEnabled() {
		return subscriptionEnabled;
	}
	
	/**
	 * POSTs porovnaj_param to url and returns the response characters, or null on a non-200 status
	 * or any IOException. Each byte becomes one char, so only single-byte text comes through as
	 * sent. When the length header is missing (-1), the body is not read and an empty buffer is
	 * returned.
	 */
	private static StringBuffer postRequest(String url, String porovnaj_param) {			
		StringBuffer sb_means = null;
		HttpConnection conn = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		int rc;

		try {
			conn = (HttpConnection)Connector.open(url);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			conn.setRequestProperty("Connection", "close");
			
			dos = new DataOutputStream(conn.openOutputStream());
			dos.write( porovnaj_param.getBytes() );
			if ((rc = conn.getResponseCode()) == HttpConnection.HTTP_OK) {
				sb_means = new StringBuffer();
				dis = new DataInputStream(conn.openInputStream());
				int ch;
	
				final long len = conn.getLength();
				if (len != -1) {
					for (int i = 0; i < len; i++) {
						if ((ch = dis.read()) != -1) {                      
							sb_means.append((char) ch);
						} else {
							while ((ch = dis.read()) != -1) {
								sb_means.append((char) ch);
							}
						}
					}
				}                                                                   
			} else {
				sb_means = null;
			}
		} catch (IOException e) {
			sb_means = null;              
		} finally {
			// The connection and the input stream are closed whether the request succeeded or
			// failed, and close errors are ignored.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (IOException e) {
			}

			try {                              
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
			}
		}        
		
		return sb_means;
	}
	
	public static void checkSubscription() {

		// The first two calls only advance the state from 0 to 2. The third call sends the
		// request. Later calls return at once, since the state is then 3 or 4.
		if (subscriptionState < 2) {
			++subscriptionState;
			
			return;
		} else if (subscriptionState > 2) {
			return;
		}

		try {
			final StringBuffer result = new StringBuffer();
			
			String address = subscriptionUrl;
			byte[] data = null;			
			// The query part of the URL built by init becomes the POST body and the rest becomes
			// the address, so base?p=1&c=2 posts p=1&c=2 to base.
			final int index = address.indexOf((int)'?');
			if (index > -1) {
				result.append(address.substring(index + 1));
				address = address.substring(0, index);
			}

			final StringBuffer act = postRequest(address, result.toString());
			// Only an exact match of the expected reply counts as subscribed. Null, "X", any other
			// text, or an exception leaves subscribed false.
			subscribed = act != null && !"X".equals(act.toString()) && "S20500101".equals(act.toString());
		} catch (Exception e) {}
		
		
		// Success sets state 4 and screen state 8. Failure sets state 3, which isDemo and
		// isMultiplayerEnabled read from then on.
		if (subscribed) {
			subscriptionState = 4;
			GameScreen.getInstance().changeState(8);
		} else {
			subscriptionState = 3;
			GameScreen.getInstance().applyAction(0xF800 | 16);
		}
	}

	public static void openStore() {
		// Passes the store URL read by loadLabel, which is null before loadLabel runs.
		BaseScreen.quitIfAllowed(storeUrl);
	}
}
