// Stand-in for the loader service of a library that the JM1 SDK carries, known here only by its shrunk name f5.b
// (LibraryBootstrap.libraryName). The library itself can't be had: this service only runs, so that
// PairingSession.pair(), which waits until a service of this name is running, can go on.
package f5;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class b extends Service {
    public static int id;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
