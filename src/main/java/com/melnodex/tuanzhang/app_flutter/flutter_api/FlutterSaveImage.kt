/*
 * Saves an image from a URL into the device gallery when Flutter sends "saveImage".
 * ImageFileSource fetches the file with Glide on the io scheduler. SaveImageConsumer then inserts
 * it into MediaStore and shows a toast on the main thread, while ErrorConsumer logs any failure in
 * the chain.
 */
package com.melnodex.tuanzhang.app_flutter.flutter_api

import android.provider.MediaStore
import android.util.Log
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app_flutter.IFlutterApi
import com.melnodex.tuanzhang.app_flutter.R
import com.melnodex.tuanzhang.app_flutter.req.FlutterSaveImageReq
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.valdanor.logger.Logger2 as Logger
import io.flutter.app.FlutterFragmentActivity
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException

class FlutterSaveImage : IFlutterApi<FlutterSaveImageReq> {

    override fun invoke(
        context: FlutterFragmentActivity,
        req: FlutterSaveImageReq,
        resultHandler: MethodChannel.Result
    ) {
        Logger.i("FlutterSaveImage", "invoke, req = $req")
        // A null imageUrl skips the whole chain, so nothing is downloaded or saved.
        req.imageUrl?.let { imageUrl ->
            Observable.create(ImageFileSource(context, imageUrl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    SaveImageConsumer(context),
                    ErrorConsumer
                )
        }
    }

    override fun getName(): String {
        return "saveImage"
    }

    private class ImageFileSource(
        private val context: FlutterFragmentActivity,
        private val imageUrl: String
    ) : ObservableOnSubscribe<File?> {
        override fun subscribe(emitter: ObservableEmitter<File?>) {
            // Glide's submit().get() blocks until the download completes and must not run on the
            // main thread, hence subscribeOn(Schedulers.io()). An exception thrown here reaches
            // ErrorConsumer through Observable.create.
            emitter.onNext(
                Glide.with(context).downloadOnly().load(imageUrl).submit().get()
            )
        }
    }

    private class SaveImageConsumer(
        private val context: FlutterFragmentActivity
    ) : Consumer<File?> {

        override fun accept(e: File?) {
            saveImageToGallery(e)
        }

        private fun saveImageToGallery(file: File?) {
            // A null file is ignored without a toast.
            file?.let {
                val path = it.absolutePath
                val fileName = it.name
                try {
                    // Adds the downloaded file to the device's image store, using the file's name
                    // as title and an empty description.
                    MediaStore.Images.Media.insertImage(
                        context.contentResolver,
                        path, fileName, ""
                    )
                    ToastUtil.show(context, R.string.save_success)
                } catch (e: FileNotFoundException) {
                    Logger.e("FlutterSaveImage", "file not found :%s", Log.getStackTraceString(e))
                }
            }
        }
    }

    private object ErrorConsumer : Consumer<Throwable?> {

        override fun accept(e: Throwable?) {
            logError(e)
        }

        private fun logError(e: Throwable?) {
            Logger.i("FlutterSaveImage", "save image", e)
        }
    }
}
