/*
 * A dialog fragment that shows a pointer graphic guiding the user to a favorite action and reports
 * its lifecycle to an optional callback. It reports 0 when the fragment is created and 1 when a
 * tap on the layout dismisses it. The pointer's right margin is computed from the screen width so
 * that it lines up with a position near the right side of the screen.
 */
package com.melnodex.tuanzhang.webframe.helper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.jsapi.showFavoriteGuide.JSApiFavoriteGuide
import com.melnodex.tuanzhang.webframe.R
import com.valdanor.logger.Logger2

class FavoriteGuideView internal constructor(private val mCallback: JSApiFavoriteGuide.Callback?) :
    DialogFragment() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before the view exists, so the callback gets 0 even if the dialog is never
        // displayed.
        mCallback?.onResult(0)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.period_dialog_fragment_no_tittle)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutView =
            inflater.inflate(R.layout.view_favorite_pointer, container, false)
        val guideImageView = layoutView.findViewById<ImageView>(R.id.iv_point_arr)
        // The screen is treated as five equal columns, and the margin is 1.5 columns minus 59dp.
        // For example, a 1080px screen gives 216px columns, and at density 3 the margin is 324 −
        // 177 = 147px.
        val width = ScreenUtil.getScreenWidthFromContext(activity) / 5
        val rightMargin = width.toFloat() * 1.5f - ScreenUtil.dpToPx(59.0f)
        val layoutParams = guideImageView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.rightMargin = rightMargin.toInt()
        // The whole layout handles the tap, so a tap anywhere closes the guide and reports 1.
        layoutView.setOnClickListener {
            dismiss()
            mCallback?.onResult(1)
            Logger2.info("FavoriteGuideView","close favorite guide")
        }
        return layoutView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
