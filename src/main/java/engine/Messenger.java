/*
 * Keeps the server's form in one shared table and sends form replies and chat through the
 * GameEngine. setForm fills "form_title" and "form_fields", a Vector holding one Hashtable per
 * field with its "$default" text. setField edits a default and sendForm sends the first field's
 * default back. setForm must run before either, because until then the table has no "form_fields"
 * entry. Each chat method sends a byte that picks who gets the message, followed by the text.
 */
package engine;

import app.value.TypedValue;

import java.util.Hashtable;
import java.util.Vector;

import util.GameUtil;

/**
 * Forms and chat messages to and from the server.
 */
public final class Messenger {
    private final GameEngine engine;
    private Hashtable formData = new Hashtable();

    Messenger(GameEngine engine) {
        this.engine = engine;
    }

    public final Hashtable getFormData() {
        return formData;
    }

    /** Keeps the server's form (frame 19); its title is also text 187 for menu 47. */
    final void setForm(TypedValue v) {
        // Strings from index 1 up are the field defaults, so field k comes from strings[k + 1];
        // strings {"Login", "bob", ""} gives two fields, "bob" and "".
        Vector fields = new Vector();
        for (int i = 1; i < v.getStrings().length; i++) {
            Hashtable field = new Hashtable();
            field.put("$default", v.getStrings()[i]);
            fields.addElement(field);
        }
        // A non-zero first long is a text id that is looked up for the title; zero means the first
        // string is the title itself.
        String title = v.getLongs()[0] != 0 ? GameUtil.getString((int) v.getLongs()[0]) : v.getStrings()[0];
        formData.put("form_title", title);
        formData.put("form_fields", fields);
        GameUtil.setString(187, title);
    }

    public final void setField(int field, String value) {
        ((Hashtable) ((Vector) formData.get("form_fields")).elementAt(field)).put("$default", value);
    }

    public final void sendForm() {
        // Only field 0 is sent, whatever the other fields hold.
        engine.request(TypedValue.ofString((String) ((Hashtable) ((Vector) formData.get("form_fields")).elementAt(0)).get("$default")));
    }

    public final void sendTableMessage(String text) {
        // The byte -1 addresses the whole table; the team and private sends put their target in
        // that byte instead, keeping only its low eight bits.
        engine.send(TypedValue.ofByteAndString((byte) -1, text));
    }

    public final void sendTeamMessage(int target, String text) {
        engine.send(TypedValue.ofByteAndString((byte) target, text));
    }

    public final void sendPrivateMessage(int userId, String text) {
        engine.send(TypedValue.ofByteAndString((byte) userId, text));
    }
}
