/*
 * Rebuilds a Dart stack trace string sent from Flutter into Java StackTraceElements and reports it
 * as a Throwable through LogHelper. The text is split into frames on "#". Each frame is split into
 * method and location on " (". Each location is split into file and line on ".dart:".
 */
package com.melnodex.tuanzhang.app_flutter.flutter_api

import android.text.TextUtils
import com.melnodex.tuanzhang.app_flutter.IFlutterApi
import com.melnodex.tuanzhang.app_flutter.req.FlutterPostCatchedExceptionReq
import com.melnodex.api.LogHelper
import io.flutter.app.FlutterFragmentActivity
import io.flutter.plugin.common.MethodChannel
import java.util.regex.Pattern

class FlutterReportException : IFlutterApi<FlutterPostCatchedExceptionReq> {

    override fun invoke(
        context: FlutterFragmentActivity,
        req: FlutterPostCatchedExceptionReq,
        resultHandler: MethodChannel.Result
    ) {
        val crashMessage = req.crashMessage
        // A null or empty detail returns before anything is reported.
        val crashDetail: CharSequence = req.crashDetail ?: return
        if (TextUtils.isEmpty(crashDetail)) {
            return
        }
        val traceLineSeg = "#"//分割1:1  0: #0	NavigatorState.build (package:flutter)ider_main.dart:36:29
        val bracketSeg = " \\("  //分割2。   位于分割下来的第二项。   [f.dart (package:demo/f.dart:24:9)]

        val lines = traceLineSeg.toRegex().split(crashDetail, 0)
        val elements = ArrayList<StackTraceElement>()
        for (line in lines) {
            if (TextUtils.isEmpty(line)) {
                continue
            }
            var location: String? = null
            var methodName: String? = null  // 类名 + 方法名
            var fileName: String? = null  // 文件名
            // Stays -1 when the location has no ".dart:" part or no matching digits.
            var lineNumber = -1
            val bracketLine = bracketSeg.toRegex().split(line, 0)
            //package:demo/f.dart:24:9)]
            if (bracketLine.isNotEmpty()) {
                methodName = bracketLine[0]
                // A segment without " (" stops the loop, so it and any later segments add no
                // frames.
                if (bracketLine.size < 2) {
                    break
                }
                location = bracketLine[1]
                val dartSeg = "\\.dart:"
                val fixedPathLine =
                    location.replace(")", "") // package:demo/f.dart:24:9
                val lineAndPath = dartSeg.toRegex().split(fixedPathLine, 0)
                if (lineAndPath.isNotEmpty()) {
                    if (lineAndPath.size == 1) {  //例如   "   <asynchronous suspension>"
                        fileName = lineAndPath[0]
                    } else {//例如  [f.dart (package:demo/f.dart:24:9)]
                        fileName = lineAndPath[0] + ".dart" // package:demo/f.dart
                        val pat = Pattern.compile("[1-9]\\d*")
                        val m = pat.matcher(lineAndPath[1]);  //24:9   ->  24
                        if (m.find()) {
                            lineNumber = m.group().toInt()
                        }
                    }
                }
            }

            val ste =
                StackTraceElement("Dart", methodName, fileName, lineNumber)
            elements.add(ste)
        }
        var throwable = Throwable(crashMessage)
        // With no parsed frames, the Throwable keeps the stack captured where it was constructed
        // here.
        if (elements.size > 0) {
            throwable.stackTrace = elements.toTypedArray()
        }
        LogHelper.reportException(throwable)
    }

    override fun getName(): String {
        return "reportException"
    }

}
