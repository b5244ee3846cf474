package model;

/**
 * Lock state of one part of a category, stored as JSON by MainSanta.saveLists. The state is
 * "lock" or "unlock".
 */
public class LockableItem {
    private final String name;
    private String state;

    public LockableItem(String name, String state) {
        this.name = name;
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
