/*
 * Reads the carrier name, data network type and service state through a TelephonyInfoProvider
 * built anew on each call. That provider is an instance of providerClass if it is set and
 * constructible, otherwise a default. The default obtains TelephonyManager through
 * SensitiveApiGuard and reads each value through it. A null context, a missing manager, an older
 * Android version or an exception each become a neutral result: an empty string, 0 or null.
 */
package com.valdanor.pinduoduo.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class TelephonyInfoHelper {

    private static Class<TelephonyInfoProvider> providerClass;

    public static String getNetworkOperator(Context context, String caller) {
        return getProvider().getNetworkOperator(context, caller);
    }

    public static int getPhoneFlag(Context context, String caller) {
        return getProvider().getPhoneFlag(context, caller);
    }

    public static ServiceState getServiceState(Context context, String caller) {
        return getProvider().getServiceState(context, caller);
    }

    /**
     * Unlike WifiInfoHelper, nothing is cached here, so every query pays for constructing a
     * provider.
     */
    private static TelephonyInfoProvider getProvider() {
        if (providerClass != null) {
            try {
                return providerClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new DefaultTelephonyInfoProvider();
    }

    static class DefaultTelephonyInfoProvider
            implements TelephonyInfoProvider {

        @Override
        public String getNetworkOperator(Context context, String caller) {
            TelephonyManager manager = getTelephonyManager(context);
            if (manager == null) {
                return "";
            }
            try {
                // Any exception becomes an empty string, the same result as having no manager, so
                // callers cannot tell the two cases apart.
                return SensitiveApiGuard.getCarrierName(manager);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

        }

        @Override
        public int getPhoneFlag(Context context, String caller) {
            // Below API 24, returns 0 without looking up TelephonyManager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return 0;
            }
            TelephonyManager manager = getTelephonyManager(context);
            if (manager == null) {
                return 0;
            }
            try {
                // The value is the data network type; 0 stands for old versions, a missing manager
                // and errors alike.
                return SensitiveApiGuard.getDataNetworkType(manager);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public ServiceState getServiceState(Context context, String caller) {
            // ServiceState is read only from API 26; earlier versions get null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return null;
            }
            TelephonyManager manager = getTelephonyManager(context);
            if (manager == null) {
                return null;
            }
            try {
                return SensitiveApiGuard.getServiceState(manager);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        private TelephonyManager getTelephonyManager(Context context) {
            if (context == null) {
                return null;
            }
            try {
                // Catches Throwable rather than only Exception, so errors thrown during the lookup
                // also yield null.
                return (TelephonyManager) SensitiveApiGuard.getSystemService(context, Context.TELEPHONY_SERVICE);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }
    }


}
