/*
 * Turns a download exception into a negative integer error code for reporting. mapExceptionToCode
 * tests the exception against a fixed list of types, where the first match wins, and
 * getCodeOrDefault lets a recognised cause override the outer type's code; -404 marks an
 * unrecognised type. getErrorCode then adjusts by network state: offline it returns the mapped
 * code, or -100 when unrecognised; online it shifts the code down by 100, or returns 0 when
 * unrecognised.
 */
package com.valdanor.basiccomponent.download;

import android.database.sqlite.SQLiteFullException;

import com.valdanor.basiccomponent.exception.IrisTimeoutException;
import com.valdanor.basiccomponent.exception.NetworkException;
import com.valdanor.basiccomponent.exception.ParseException;
import com.valdanor.basiccomponent.exception.TaskException;

import iris.common.exception.Error50Exception;
import iris.common.exception.Error51Exception;
import iris.common.exception.Error52Exception;
import iris.common.exception.Error53Exception;
import iris.common.exception.Error54Exception;
import iris.common.exception.Error55Exception;
import iris.common.exception.Error56Exception;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.internal.connection.RouteException;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.http2.StreamResetException;

public class ErrorCodes {

    public static int getErrorCode(Exception exception) {
        // A null exception maps to 0, the same value an unrecognised exception gets while the
        // network is up.
        if (exception == null) {
            return 0;
        }

        // Network availability is read when this runs, not when the exception happened. Example: a
        // SocketTimeoutException gives -14 offline and -114 online.
        if (!DownloadManager.isNetworkAvailable()) {
            int initialErrorCode = mapExceptionToCode(exception);

            // Unknown exception type
            if (initialErrorCode == -404) {
                return -100;
            }

            return initialErrorCode;
        }

        return getAdjustedErrorCode(exception);
    }

    private static int getAdjustedErrorCode(Exception exception) {
        if (mapExceptionToCode(exception) == -404) {
            return 0x0;
        }
        // Online codes are the offline code minus 100, so an EOFException reports -102 here and -2
        // offline.
        return mapExceptionToCode(exception) - 100;
    }

    /**
     * Order matters because the checks use instanceof, so subclasses are tested before their
     * parents: NumberFormatException gets -61 before IllegalArgumentException's -64,
     * SocketTimeoutException gets -14 before InterruptedIOException's -3, and ConnectException
     * gets -11 before SocketException's -10. RuntimeException and IOException come last as
     * catch-alls. A new type must go above any supertype it extends, or it will never be reached.
     */
    private static int mapExceptionToCode(Exception exception) {
        if (exception instanceof ParseException) {
            return getCodeOrDefault(exception, -84);
        } else if (exception instanceof SQLiteFullException) {
            return getCodeOrDefault(exception, -83);
        } else if (exception instanceof NetworkException) {
            return getCodeOrDefault(exception, -82);
        } else if (exception instanceof TaskException) {
            return getCodeOrDefault(exception, -81);
        } else if (exception instanceof IrisTimeoutException) {
            return getCodeOrDefault(exception, -80);
        } else if (exception instanceof Error50Exception) {
            return getCodeOrDefault(exception, -50);
        } else if (exception instanceof Error51Exception) {
            return getCodeOrDefault(exception, -51);
        } else if (exception instanceof Error52Exception) {
            return getCodeOrDefault(exception, -52);
        } else if (exception instanceof Error53Exception) {
            return getCodeOrDefault(exception, -53);
        } else if (exception instanceof Error54Exception) {
            return getCodeOrDefault(exception, -54);
        } else if (exception instanceof Error55Exception) {
            return getCodeOrDefault(exception, -55);
        } else if (exception instanceof Error56Exception) {
            return getCodeOrDefault(exception, -56);
        } else if (exception instanceof EOFException) {
            return getCodeOrDefault(exception, -2);
        } else if (exception instanceof ArrayIndexOutOfBoundsException) {
            return getCodeOrDefault(exception, -62);
        } else if (exception instanceof StreamResetException) {
            return getCodeOrDefault(exception, -31);
        } else if (exception instanceof NumberFormatException) {
            return getCodeOrDefault(exception, -61);
        } else if (exception instanceof SecurityException) {
            return getCodeOrDefault(exception, -68);
        } else if (exception instanceof ConnectionShutdownException) {
            return getCodeOrDefault(exception, -32);
        } else if (exception instanceof TimeoutException) {
            return getCodeOrDefault(exception, -69);
        } else if (exception instanceof SocketTimeoutException) {
            return getCodeOrDefault(exception, -14);
        } else if (exception instanceof HttpRetryException) {
            return getCodeOrDefault(exception, -13);
        } else if (exception instanceof NullPointerException) {
            return getCodeOrDefault(exception, -65);
        } else if (exception instanceof UnsupportedOperationException) {
            return getCodeOrDefault(exception, -70);
        } else if (exception instanceof NoSuchElementException) {
            return getCodeOrDefault(exception, -66);
        } else if (exception instanceof ClassCastException) {
            return getCodeOrDefault(exception, -63);
        } else if (exception instanceof FileNotFoundException) {
            return getCodeOrDefault(exception, -4);
        } else if (exception instanceof CertificateException) {
            return getCodeOrDefault(exception, -20);
        } else if (exception instanceof SSLHandshakeException) {
            return getCodeOrDefault(exception, -40);
        } else if (exception instanceof SSLPeerUnverifiedException) {
            return getCodeOrDefault(exception, -41);
        } else if (exception instanceof UnknownServiceException) {
            return getCodeOrDefault(exception, -15);
        } else if (exception instanceof IllegalArgumentException) {
            return getCodeOrDefault(exception, -64);
        } else if (exception instanceof IllegalStateException) {
            return getCodeOrDefault(exception, -67);
        } else if (exception instanceof InterruptedIOException) {
            return getCodeOrDefault(exception, -3);
        } else if (exception instanceof ConnectException) {
            return getCodeOrDefault(exception, -11);
        } else if (exception instanceof SocketException) {
            return getCodeOrDefault(exception, -10);
        } else if (exception instanceof ProtocolException) {
            return getCodeOrDefault(exception, -12);
        } else if (exception instanceof RouteException) {
            return getCodeOrDefault(exception, -30);
        } else if (exception instanceof RuntimeException) {
            return getCodeOrDefault(exception, -60);
        } else if (exception instanceof IOException) {
            return getCodeOrDefault(exception, -1);
        }

        // Reached only by types outside both catch-alls, such as a plain checked Exception;
        // getErrorCode turns -404 into -100 or 0.
        return -404;
    }

    /**
     * Follows the cause chain while each cause is a recognised type and uses the code from the
     * last recognised link; an unrecognised cause ends the walk and the outer default applies.
     * Example: an IOException wrapping a SocketTimeoutException gives -14, but one wrapping an
     * unrecognised checked exception gives -1. A cause that is an Error rather than an Exception
     * is ignored.
     */
    private static int getCodeOrDefault(Exception exception, int defaultCode) {
        int potentialCode = exception.getCause() instanceof Exception ? mapExceptionToCode((Exception) exception.getCause()) : defaultCode;
        return potentialCode == -404 ? defaultCode : potentialCode;
    }
}
