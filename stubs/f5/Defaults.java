// Stand-in for the defaults class of the library that the JM1 SDK carries (see f5.b), known here only by its shrunk
// package: LibraryBootstrap reads its id to have it initialized.
package f5;

public final class Defaults {
    public static int id;
}
