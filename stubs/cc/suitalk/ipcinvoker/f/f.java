// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): data that writes itself to a Parcel.
package cc.suitalk.ipcinvoker.f;

import android.os.Parcel;

public interface f {
    void writeToParcel(Parcel parcel);

    void readFromParcel(Parcel parcel);
}
