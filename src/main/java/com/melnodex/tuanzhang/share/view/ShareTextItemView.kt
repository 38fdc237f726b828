/*
 * Inflates one row holding share text, a selection indicator and a copy button, and passes taps to
 * the ShareTextListener set through setSelectedClick. The row only reports its own mPosition. It
 * never clears its own selection, so any deselecting of other rows is left to the listener or the
 * owner.
 */
package com.melnodex.tuanzhang.share.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melnodex.tuanzhang.share.R

class ShareTextItemView(context: Context?) : LinearLayout(context), View.OnClickListener {

    private var shareTextListener: ShareTextListener? = null
    /**
     * Index reported to the listener on every tap; the owner must set it, since it stays 0
     * otherwise.
     */
    var mPosition = 0
     val mIvSelected: ImageView
    val mLlCopy:View
    public val mTvShareContent: TextView

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.share_text_item, this, true)
        mTvShareContent = findViewById(R.id.tv_share_text_content)
        mIvSelected = findViewById(R.id.iv_selected)
        mIvSelected.isSelected = false
         mLlCopy = findViewById(R.id.btn_copy_share_text)

        mIvSelected.setOnClickListener(this)
        mLlCopy.setOnClickListener(this)
    }


    override fun onClick(v: View) {
        if(v.id == R.id.btn_copy_share_text){
            shareTextListener?.onCopyClick(mPosition,mTvShareContent)
        }else if(v.id == R.id.iv_selected) {
            //单选所以不能取消
            if(mIvSelected.isSelected){
                return
            }
            // The row is marked selected before the listener is notified, so further taps return
            // early above. onItemSelected fires once per selection until something outside resets
            // isSelected.
            mIvSelected.isSelected = true
            shareTextListener?.onItemSelected(mPosition)
        }
    }

    fun setText(string:String?){
        mTvShareContent.text = string
    }

    fun setMulti(multi:Boolean){
        if(multi){
            mIvSelected.visibility = VISIBLE
        }else{
            mIvSelected.visibility = GONE
        }
    }


    fun setSelectedClick(listener: ShareTextListener){
        this.shareTextListener = listener
    }


    interface ShareTextListener {
        fun onCopyClick(position:Int, tvShareContent:TextView)
        fun onItemSelected(position: Int)
    }
}
