/*
 * Drives a fixed three-row personal page: user info at position 0, order entrance at 1 and a
 * loading footer at 2. Each setter stores its value, which may be null, and triggers a full
 * refresh through getBaseAdapter(). Binding then hands the stored values to the matching holder.
 * isHeaderViewType reports all three view types.
 */
package com.melnodex.tuanzhang.app_personal.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.app_personal.user.UserInfoViewHolder
import com.melnodex.tuanzhang.app_personal.order.OrderEntranceViewHolder
import com.melnodex.tuanzhang.app_personal.order.entity.OrderEntranceResp
import com.melnodex.tuanzhang.app_personal.order.entity.OrderRedDotResp
import com.melnodex.tuanzhang.app_personal.recommend.RecLoadingViewHolder
import com.melnodex.tuanzhang.base.entity.UserInfo
import com.melnodex.tuanzhang.base_widget.adapter.ItemSourceAdapter

class PersonalAdapter : ItemSourceAdapter() {

    companion object {
        const val USER_INFO = 100

        const val ORDER_ENTRANCE = 101

        const val LOADING_FOOTER = 102
    }

    /**
     * Each of these stays null until its setter is called, and the holders receive that null on
     * bind.
     */
    private var orderEntrance: OrderEntranceResp? = null
    private var orderRedDot: OrderRedDotResp? = null
    private var userInfo: UserInfo? = null

    private val viewTypes: List<Int> = listOf(USER_INFO, ORDER_ENTRANCE, LOADING_FOOTER)

    fun setOrderEntrance(orderEntrance: OrderEntranceResp?) {
        this.orderEntrance = orderEntrance
        getBaseAdapter().notifyDataSetChanged()
    }

    fun setOrderRedDot(orderRedDot: OrderRedDotResp?) {
        this.orderRedDot = orderRedDot
        getBaseAdapter().notifyDataSetChanged()
    }

    fun setUserInfo(userInfo: UserInfo?) {
        this.userInfo = userInfo
        getBaseAdapter().notifyDataSetChanged()
    }

    override fun isHeaderViewType(viewType: Int): Boolean {
        return viewTypes.contains(viewType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Only the three constants are accepted; any other type throws IllegalArgumentException.
        return when (viewType) {
            USER_INFO -> UserInfoViewHolder.create(inflater, parent)
            ORDER_ENTRANCE -> OrderEntranceViewHolder.create(inflater, parent)
            LOADING_FOOTER -> RecLoadingViewHolder.create(inflater, parent)
            else -> throw IllegalArgumentException("unknown viewType $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The footer holder has no branch here, so it is never bound with data. The order row
        // receives both the entrance data and the red-dot state.
        when (holder) {
            is UserInfoViewHolder -> {
                holder.bind(userInfo)
            }
            is OrderEntranceViewHolder -> {
                holder.bind(orderEntrance, orderRedDot)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // This position-to-type mapping must stay in step with getItemCount. Any position above 2
        // throws.
        return when (position) {
            0 -> USER_INFO
            1 -> ORDER_ENTRANCE
            2 -> LOADING_FOOTER
            else -> throw IllegalArgumentException("illegal position $position")
        }
    }

    override fun getItemCount(): Int = 3
}
