package app.ble;

public final class LibraryBootstrap {
    public static boolean initialized;
    public static final String libraryName;

    static {
        // Reading these fields makes sure both classes are initialized
        int first = f5.b.id;
        libraryName = "f5.b";
        int second = f5.Defaults.id;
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
