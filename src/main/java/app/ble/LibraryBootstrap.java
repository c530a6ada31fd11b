package app.ble;

public final class LibraryBootstrap {
    public static boolean initialized;
    public static final String libraryName;

    static {
        libraryName = "f5.b";
    }

    /**
     * Only sets the flag; the static block has already run when the class was first used.
     */
    public static void ensureInitialized() {
        if (!initialized) {
            initialized = true;
        }
    }
}
