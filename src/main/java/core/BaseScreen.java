package core;

/**
 * The step between the frame loop and the screen: the end of the action and condition chains.
 */
public abstract class BaseScreen extends GameLoop {

    /**
     * Returns the menu index packed in the upper bits of an action or tag.
     */
    public static int extractIndex(int tag) {
        // Arithmetic shift: 64 | 43 << 10 gives 43, and the low 10 bits hold the action code.
        return tag >> 10;
    }

    public void applyAction(int code) {
    }

    /**
     * A condition that no screen knows holds.
     */
    public boolean checkToggle(int flag) {
        return true;
    }
}
