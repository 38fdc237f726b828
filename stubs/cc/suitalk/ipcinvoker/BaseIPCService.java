// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the service that hosts the invoker in a
// process; a() names that process. This host runs one process, so tasks run in place and the
// service is only registered by name.
package cc.suitalk.ipcinvoker;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class BaseIPCService extends Service {
    public abstract String a();

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
