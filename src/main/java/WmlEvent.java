/**
 * A WML event of the selected card: its type (ontimer, onenterforward, onenterbackward or an
 * onevent type), the action item it runs, and the variables a refresh task sets.
 */
final class WmlEvent {
    String type = null;
    /**
     * Stays -1 until the event is given an action item to run.
     */
    int target = -1;
    int refresh = 0;
    Object variables = null;

    WmlEvent(String type) {
        this.type = type;
    }
}
