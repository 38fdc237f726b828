/*
 * Carries the popup endpoint's response and lets it pass between Android components as a
 * Parcelable. The outer object writes its success flag, error code and message, then has the
 * nested Result append its own fields to the same Parcel. On the way back, the outer creator reads
 * those three values and hands the same Parcel to Result's creator, so the nested data must follow
 * immediately. Each writeToParcel and its matching createFromParcel must list the fields in the
 * same order and with the same types, because a Parcel identifies values only by position.
 */
package com.valdanor.melnodex.app_popup.entity

import android.os.Parcel
import android.os.Parcelable

data class PopupWindowResp(
    val success: Boolean,
    val errorCode: Int,
    val errorMsg: String?,
    val result: Result
) : Parcelable {

    /**
     * Display data for one popup. The touch-area fields default to 0 when absent, and a zero touch
     * width or height makes the image dialog refuse to show.
     */
    class Result(
        // 弹窗类型
        val type: Int,
        // 大图片地址
        val largeImageUrl: String?,
        // 大图片高度
        val largeImageHeight: Int,

        val largeImageTouchAreaLeft: Int = 0,

        val largeImageTouchAreaTop: Int = 0,

        val largeImageTouchAreaWidth: Int = 0,

        val largeImageTouchAreaHeight: Int = 0,
        // 不能参与活动的通知策略
        val canNotAttendActivityNotifyStrategy: Int,
        // 标题
        val title: String?,
        // 副标题
        val subTitle: String?,
        // 图片地址
        val imageUrl: String?,
        // 文案
        val content: String?,
        // 跳转地址
        val jumpUrl: String?,
        val canAttendActivity: Boolean = false,
        // 不能参加活动的文案，在点击参与活动的时候满足不了条件的提示
        val canNotAttendActivityContent: String?

    ) : Parcelable {

        /**
         * Fields are written in declaration order, and ResultCreator reads them back in that same
         * order. Adding a field means changing both places at the same position.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(type)
            dest.writeString(largeImageUrl)
            dest.writeInt(largeImageHeight)

            dest.writeInt(largeImageTouchAreaLeft)
            dest.writeInt(largeImageTouchAreaTop)
            dest.writeInt(largeImageTouchAreaWidth)
            dest.writeInt(largeImageTouchAreaHeight)

            dest.writeInt(canNotAttendActivityNotifyStrategy)
            dest.writeString(title)
            dest.writeString(subTitle)
            dest.writeString(imageUrl)
            dest.writeString(content)
            dest.writeString(jumpUrl)
            // True is stored as 1 and false as 0, and the reader treats any nonzero int as true.
            dest.writeInt(if (canAttendActivity) 1 else 0)
            dest.writeString(canNotAttendActivityContent)
        }

        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = ResultCreator()
        }

        class ResultCreator : Parcelable.Creator<Result> {
            override fun createFromParcel(parcel: Parcel): Result {
                val result = Result(
                    type = parcel.readInt(),
                    largeImageUrl = parcel.readString(),
                    largeImageHeight = parcel.readInt(),

                    largeImageTouchAreaLeft = parcel.readInt(),
                    largeImageTouchAreaTop = parcel.readInt(),
                    largeImageTouchAreaWidth = parcel.readInt(),
                    largeImageTouchAreaHeight = parcel.readInt(),

                    canNotAttendActivityNotifyStrategy = parcel.readInt(),
                    title = parcel.readString(),
                    subTitle = parcel.readString(),
                    imageUrl = parcel.readString(),
                    content = parcel.readString(),
                    jumpUrl = parcel.readString(),
                    canAttendActivity = parcel.readInt() != 0,
                    canNotAttendActivityContent = parcel.readString()
                )
                return result
            }

            override fun newArray(size: Int): Array<Result?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Result is written inline with flags 0 rather than as a nested Parcelable, so no class marker
     * precedes it and result must not be null here.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (success) 1 else 0)
        parcel.writeInt(errorCode)
        parcel.writeString(errorMsg)
        result.writeToParcel(parcel, 0)
    }

    companion object {

        @JvmField
        val CREATOR = PopupWindowRespCreator()
    }

    class PopupWindowRespCreator : Parcelable.Creator<PopupWindowResp> {
        override fun createFromParcel(parcel: Parcel): PopupWindowResp {
            // Reads in the exact order writeToParcel wrote: success as a nonzero int, then the
            // code, then the message, and finally the Result from the bytes that follow.
            return PopupWindowResp(
                success = parcel.readInt() != 0,
                errorCode = parcel.readInt(),
                errorMsg = parcel.readString(),
                result = Result.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<PopupWindowResp?> {
            return arrayOfNulls(size)
        }
    }
}
