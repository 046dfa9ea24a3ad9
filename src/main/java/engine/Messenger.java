package engine;

import java.util.Hashtable;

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

    public final void setField(int field, String value) {
    }

    public final void sendForm() {
    }

    public final void sendTableMessage(String text) {
    }

    public final void sendTeamMessage(int target, String text) {
    }

    public final void sendPrivateMessage(int userId, String text) {
    }
}
