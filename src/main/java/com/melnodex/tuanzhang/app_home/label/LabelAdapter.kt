/*
 * Backs a horizontal row of label cells, each with an optional icon, title and corner tag image.
 * setItems copies the given list into the adapter's own list and refreshes every cell. Each cell
 * is created with a width of the screen width divided by the item count, capped at five, so no
 * more than five cells span one screen. Clicks go to the OnLabelClickListener with the clicked
 * view's id and the holder's adapter position. ItemViewHolder.bind fills each part of the cell and
 * hides any part whose data is missing.
 */
package com.melnodex.tuanzhang.app_home.label

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.melnodex.tuanzhang.app_home.R
import com.melnodex.tuanzhang.app_home.label.entity.LabelListResp
import com.melnodex.tuanzhang.app_home.label.listener.OnLabelClickListener
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import org.json.JSONObject

class LabelAdapter : RecyclerView.Adapter<LabelAdapter.ItemViewHolder>() {

    /**
     * Owned by the adapter; setItems copies the elements in, so later changes to the caller's list
     * do not show up here.
     */
    private val items: MutableList<LabelListResp.Result.IconConfigVo> = mutableListOf()

    private var listener: OnLabelClickListener? = null

    fun setItems(items: List<LabelListResp.Result.IconConfigVo>) {
        this.items.clear()
        this.items.addAll(items)
        // Redraws every cell; there is no diffing.
        notifyDataSetChanged()
    }

    fun setListener(listener: OnLabelClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return createItemHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItemHolder(holder, position)
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.home_label_item, parent, false)
        // Examples: 3 items give cells of screen width / 3, and 8 items give screen width / 5.
        // Width is fixed when a holder is created, so holders made before a later setItems keep
        // their old width.
        val listSize = if (items.size <= 5) items.size else 5
        val labelWidth = ScreenUtil.getScreenWidthFromContext(parent.context) / listSize
        val viewHolder = ItemViewHolder(view)
        val layoutParams = view.layoutParams
        layoutParams.width = labelWidth
        view.layoutParams = layoutParams
        // adapterPosition is read when the click happens, not when the holder is created, so it
        // follows rebinding; it can be RecyclerView.NO_POSITION (-1).
        view.setOnClickListener { v: View ->
            listener?.onItemClick(v.id, viewHolder.adapterPosition)
        }
        return viewHolder
    }

    fun bindItemHolder(holder: ItemViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Out-of-range indexes return null, which bind turns into a hidden cell.
     */
    private fun getItem(index: Int): LabelListResp.Result.IconConfigVo? {
        if (index < 0 || index >= items.size) {
            return null
        }
        return items[index]
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(vo: LabelListResp.Result.IconConfigVo?) {
            if (null == vo) {
                itemView.visibility = View.GONE;
                return;
            }
            val imgIcon = itemView.findViewById<ImageView>(R.id.c_home_label_icon_image)
            // A null or blank image hides the icon; otherwise Glide loads it and shows a
            // placeholder meanwhile.
            if (vo.image.isNullOrBlank()) {
                imgIcon.visibility = View.GONE
            } else {
                val reqBuilder: RequestBuilder<Drawable> = Glide.with(itemView)
                    .load(vo.image)
                    .placeholder(R.drawable.placeholder)
                imgIcon.visibility = View.VISIBLE
                reqBuilder.into(imgIcon)
            }

            val imgTitle = itemView.findViewById<TextView>(R.id.c_home_label_icon_title)
            if (vo.text.isNullOrBlank()) {
                imgTitle.visibility = View.GONE
            } else {
                imgTitle.visibility = View.VISIBLE
                imgTitle.text = vo.text
            }

            val imgMark = itemView.findViewById<ImageView>(R.id.c_home_label_icon_mark)
            val tagIcon = vo.tagIcon
            val tagWidth = vo.tagWidth
            val tagHeight = vo.tagHeight
            // The tag image needs all three values (icon, width and height); if any one is
            // missing, the mark is hidden.
            if (tagIcon.isNullOrBlank() || null == tagWidth || null == tagHeight) {
                imgMark.visibility = View.GONE
            } else {
                imgMark.visibility = View.VISIBLE
                // The offsets are set as margins on this Space view rather than on the mark image
                // itself.
                val targetSpace = itemView.findViewById<Space>(R.id.c_home_label_icon_space)
                val layoutParams =
                    targetSpace.layoutParams as ViewGroup.MarginLayoutParams
                val extMap = vo.extMap
                val marginTop: Int
                val marginRight: Int
                val tagStyle = extMap?.tagStyle
                // Without tagStyle, the margins are +13 dp top and +5 dp right. With it, the JSON
                // top and right values are halved by integer division and negated; for example
                // {"top":9,"right":5} gives -4 dp and -2 dp. Invalid JSON or a missing key throws
                // JSONException.
                if (tagStyle.isNullOrBlank()) {
                    marginTop = ScreenUtil.dpToPx(13f)
                    marginRight = ScreenUtil.dpToPx(5f)
                } else {
                    val tagStyleObj = JSONObject(tagStyle)
                    val top = tagStyleObj.getInt("top") / 2
                    val right = tagStyleObj.getInt("right") / 2
                    marginTop = -ScreenUtil.dpToPx(top.toFloat())
                    marginRight = -ScreenUtil.dpToPx(right.toFloat())
                }
                layoutParams.topMargin = marginTop
                layoutParams.rightMargin = marginRight
                targetSpace.layoutParams = layoutParams
                // The tag width and height are in dp, converted to pixels; Glide's override loads
                // the image at that pixel size.
                val tagWidthPx = ScreenUtil.dpToPx(tagWidth.toFloat())
                val tagHeightPx = ScreenUtil.dpToPx(tagHeight.toFloat())
                Glide.with(itemView)
                    .load(tagIcon)
                    .override(tagWidthPx, tagHeightPx)
                    .placeholder(R.drawable.placeholder)
                    .into(imgMark)
            }
        }
    }
}
