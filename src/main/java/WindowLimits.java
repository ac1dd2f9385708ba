/**
 * The choices of the maximal window count (commonLabels[72]); SettingsStore.maxIndex picks one and
 * defaults to the last.
 */
final class WindowLimits {
    /**
     * Order matters: SettingsStore.maxIndex picks by position and defaults to the last.
     */
    static final byte[] items = new byte[]{1, 2, 3, 4, 5};
}
