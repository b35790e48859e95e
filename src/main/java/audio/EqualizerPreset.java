/*
 * Pairs a preset's index and name with a selected flag, which starts false and is the only field
 * that changes.
 */
package audio;

/** One of the equalizer's built-in presets. */
public final class EqualizerPreset {

    private final short index;
    private final String name;
    private boolean selected;

    public EqualizerPreset(short index, String name) {
        this.index = index;
        this.name = name;
    }

    public short getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
