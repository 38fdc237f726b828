/*
 * Wraps each FileProvider entry point in a try/catch that logs any Throwable through Logger under
 * one tag and returns a fallback value instead of letting the error escape. Every method forwards
 * its arguments unchanged to the FileProvider superclass, so results on success are exactly the
 * superclass's. openFile is the one case that still rethrows, for FileNotFoundException only.
 */
package com.melnodex.tuanzhang.base.file

import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor

import androidx.core.content.FileProvider

import com.valdanor.logger.Logger2 as Logger

import java.io.FileNotFoundException

/**
 * 类TzFileProvider
 *
 * 捕获并记录 FileProvider 各操作中抛出的异常
 */
class TzFileProvider : FileProvider() {

    /**
     * Setup errors are logged and swallowed, so the provider is still attached and later calls
     * reach the catches below.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        try {
            super.attachInfo(context, info)
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
        }
    }

    override fun onCreate(): Boolean {
        return try {
            super.onCreate()
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
            // Reports a failed create to the framework instead of throwing.
            false
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? {
        return try {
            // A null cursor on failure is what callers get for an unknown or unreadable URI.
            super.query(uri, projection, queryArgs, cancellationSignal)
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
            null
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return try {
            super.query(uri, projection, selection, selectionArgs, sortOrder)
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
            null
        }
    }

    override fun getType(uri: Uri): String? {
        return try {
            super.getType(uri)
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
            ""
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return try {
            // FileProvider rejects external inserts by throwing UnsupportedOperationException, so
            // this path ends in the catch and returns null.
            super.insert(uri, values)
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
            null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return try {
            // FileProvider rejects updates by throwing, so this returns -1 rather than a row
            // count.
            super.update(uri, values, selection, selectionArgs)
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
            -1
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return try {
            // The superclass returns 1 or 0 depending on whether the file was deleted, so -1 marks
            // a caught error.
            super.delete(uri, selection, selectionArgs)
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
            -1
        }
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        return try {
            super.openFile(uri, mode)
        } catch (e: Throwable) {
            Logger.error("TZFileProvider", e)
            // FileNotFoundException is rethrown after logging, matching the @Throws declaration;
            // any other error becomes a null descriptor.
            when (e) {
                is FileNotFoundException -> {
                    throw e
                }
                else -> null
            }
        }
    }

    companion object
}
