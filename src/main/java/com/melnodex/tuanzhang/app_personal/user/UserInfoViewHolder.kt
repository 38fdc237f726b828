/*
 * Shows the user's avatar and name on the personal page and wires up the settings icon. The avatar
 * loads through Glide with a circular transform and a thin border. Tapping settings reports a
 * click event and opens an H5 settings page chosen by the app's current user role. A null UserInfo
 * skips all of this, leaving the previous avatar, name and listener in place.
 */
package com.melnodex.tuanzhang.app_personal.user

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.app_personal.R
import com.melnodex.tuanzhang.base.entity.ClientType
import com.melnodex.tuanzhang.base.entity.UserInfo
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.base_widget.circle.CircleTransform
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.tracking.EventTracker

class UserInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val avatarView: ImageView = itemView.findViewById(R.id.c_personal_user_avatar)
    private val nameView: TextView = itemView.findViewById(R.id.c_personal_user_name)
    private val settingsIcon: ImageView = itemView.findViewById(R.id.c_personal_settings_icon)

    fun bind(info: UserInfo?) {
        if(null != info) {
            Glide.with(avatarView)
                .load(info.avatar)
                .transform(
                    CircleTransform(
                        itemView.context,
                        ScreenUtil.dpToPx(0.5f).toFloat(),
                        Color.parseColor("#0a000000")
                    )
                )
                .into(avatarView)

            // A null name clears the text instead of keeping a previous user's name.
            nameView.text = info.userName ?: "";

            settingsIcon.setOnClickListener {
                EventTracker.create().withPageSn("109448").withPageElSn("6137594").withOp("click").report()

                // The role is read when the icon is tapped, not at bind time, so a role change
                // after binding still picks the right page.
                val appInfo = PddApp.get();
                val type = appInfo.userRole
                // the C client has its own settings page
                var path: String = "/duo_setting.html"
                if(type == ClientType.C_CLIENT.code) {
                    path = "/duo_setting_c.html";
                }
                val appConfig = HostConfig.getInstance()
                // For example, a C client gets h5Url + /duo_setting_c.html, and every other role
                // gets h5Url + /duo_setting.html.
                val finalUrl = appConfig.h5Url + path;
                Router2.startPage(
                    itemView.context,
                    RouteRequest2(
                        "web",
                        null,
                        finalUrl
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Inflated with attachToRoot false, so the RecyclerView that owns the holder attaches the
         * view.
         */
        fun create(inflater: LayoutInflater, container: ViewGroup): UserInfoViewHolder {
            return UserInfoViewHolder(inflater.inflate(R.layout.c_personal_user_info, container, false))
        }
    }


}
