/*
 * Pluggable source for TelephonyInfoHelper, returning the operator name, a network flag or the
 * service state.
 */
package com.valdanor.pinduoduo.telephony;

import android.content.Context;
import android.telephony.ServiceState;

public interface TelephonyInfoProvider {

    String getNetworkOperator(Context context, String caller);

    int getPhoneFlag(Context context, String caller);

    ServiceState getServiceState(Context context, String caller);
}
