/*
 * Holds one band's fixed range and centre frequency with its current level, which it keeps clamped
 * to that range.
 */
package audio;

/** One equalizer band: levels in millibels, centre frequency in milliHertz. */
public final class EqualizerBand {

    private final short index;
    private final short minLevel;
    private final short maxLevel;
    private final int centerFreq;
    private short level;

    public EqualizerBand(short index, short minLevel, short maxLevel, int centerFreq, short level) {
        this.index = index;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.centerFreq = centerFreq;
        // The constructor goes through setLevel, so the starting level is clamped too.
        setLevel(level);
    }

    public short getIndex() {
        return index;
    }

    public short getMinLevel() {
        return minLevel;
    }

    public short getMaxLevel() {
        return maxLevel;
    }

    public int getCenterFreq() {
        return centerFreq;
    }

    public short getLevel() {
        return level;
    }

    /** Kept within the band's range. */
    public void setLevel(short level) {
        // With a range of -1500 to 1500, a level of 2000 becomes 1500 and -2000 becomes -1500.
        this.level = (short) Math.max(minLevel, Math.min(maxLevel, level));
    }
}
