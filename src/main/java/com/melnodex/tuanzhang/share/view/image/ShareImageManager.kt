/*
 * Gathers a material result, a generated image, a special goods image and a QR code result through
 * setters, then onDataReady builds a picture list and a video list of checkable items and shows
 * them in a three-column grid. The mode value, 0 for pictures and 1 for videos, picks which list,
 * select-all flag and exposure tracker the buttons and adapter act on, and the switch view flips
 * it. Every setter must run before onDataReady, because displayImage reads the stored results once
 * while filling the lists. Select-all changes at most the first nine items of the current list.
 */
package com.melnodex.tuanzhang.share.view.image

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melnodex.tuanzhang.share.R
import com.melnodex.tuanzhang.share.bean.CheckItem
import com.melnodex.tuanzhang.share.bean.GenerateImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateQrCodeUrlResponse
import com.melnodex.tuanzhang.share.bean.GenerateSpGoodsImageResponse
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse
import com.melnodex.tuanzhang.share.fragment.ShareFragmentV4
import com.melnodex.tuanzhang.share.view.ShareModeSwitchView
import com.melnodex.tuanzhang.share.view.impr.ImprManager
import com.valdanor.logger.Logger2 as Logger
import com.valdanor.tracking.EventTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShareImageManager(fragment: ShareFragmentV4, rootView: View, parentView: View) {
  private val fragment: ShareFragmentV4

  private fun isAllSelected(): Boolean {
    return if (shareMode == 0) picturesChecked else videosChecked
  }

  private fun setAllSelected(value: Boolean) {
    if (shareMode == 0) picturesChecked = value else videosChecked = value
  }

  /**
   * Returns the live mutable list rather than a copy, so setChecked calls made through it change
   * the items the adapter shows; any mode other than 0 or 1 throws.
   */
  fun getCheckItems(): List<CheckItem> {
    return when (shareMode) {
      0 -> pictureItems
      1 -> videoItems
      else -> throw IllegalArgumentException("illegal shareMode $shareMode")
    }
  }

  /**
   * Stays null until displayImage has created both trackers, which is why every caller uses a safe
   * call.
   */
  private fun currentSelector(): ImprManager? {
    return if (shareMode == 0) pictureSelector else videoSelector
  }

  private var shareMode = 0
  private var picturesChecked = false
  private var videosChecked = false
  private var pictureSelector: ImprManager? = null
  private var videoSelector: ImprManager? = null
  private var materialResult: GenerateUrlResponse.ResultBean? = null
  private var imageResult: GenerateImageResponse.ResultBean? = null
  private var spGoodsImageResult: GenerateSpGoodsImageResponse.ResultBean? = null
  private var qrCodeResult: GenerateQrCodeUrlResponse.ResultBean? = null
  private var hasTopImage = false
  private val picContainer: View
  private val selectAllButton: ImageView
  private val selectAllText: TextView
  private val modeSwitch: ShareModeSwitchView
  private val recyclerView: RecyclerView
  private val pictureItems: MutableList<CheckItem> =
    ArrayList()
  private val videoItems: MutableList<CheckItem> =
    ArrayList()
  /**
   * Stays true only while no gallery URL has been seen. It decides whether the generated images
   * are inserted ahead of the list or overwrite its first slots.
   */
  private var insertAtHead = true
  private val parentView: View

  fun setUrlResult(data: GenerateUrlResponse.ResultBean) {
    materialResult = data
  }

  private fun displayImage() {
    Logger.info(TAG, "displayImage")
    val info = materialResult?.getMaterialInfo()
    val detail = materialResult?.getGoodsDetail()
    val galleryUrls = detail?.getGoodsGalleryUrls()
    galleryUrls?.let { urls ->
      for (url in urls) {
        // This is set for every gallery entry, even one whose null URL keeps it out of the list.
        insertAtHead = false
        val item = CheckItem()
        item.setImageUrl(url)
        item.setSource(0)
        Logger.info(TAG, "getGoodsGalleryUrls result %s", item.getImageUrl())
        // Entries without an image URL are dropped so the grid never binds a null image.
        if (item.getImageUrl() != null) {
          pictureItems.add(item)
        }
      }
    }
    info?.getImageVOList()?.let { imageList ->
      for (img in imageList) {
        val item = CheckItem()
        item.setImageUrl(img.getImageUrl())
        item.setSource(img.getSource())
        Logger.info(TAG, "materialInfo result %s", item.getImageUrl())
        if (item.getImageUrl() != null) {
          pictureItems.add(item)
        }
      }
    }
    info?.getVideoVoList()?.let { videoList ->
      for (video in videoList) {
        val item = CheckItem()
        Logger.info(TAG, "materialInfo result %s", video)
        item.setType(1)
        // The non-null assertion throws if the video list holds a null entry.
        item.setVideoUrl(video!!.getUrl())
        item.setImageUrl(video.getThumbnail())
        item.setSource(video.getSource())
        // A video is kept only when it has a thumbnail, since the grid shows an image for each
        // cell.
        if (item.getImageUrl() != null) {
          videoItems.add(item)
        }
      }
    }

    val spGoodsUrl = spGoodsImageResult?.getImageUrl()
    val resultUrl = imageResult?.getImageUrl()

    // Example: gallery [a, b] means the head is overwritten and the list becomes [sp, b]; with no
    // gallery and a material list [m] it is inserted, giving [sp, m].
    if (!spGoodsUrl.isNullOrEmpty()) {
      val spImgItem = CheckItem()
      if (!spImgItem.isChecked()) {
        spImgItem.setChecked(true)
      }
      spImgItem.setImageUrl(spGoodsUrl)
      if (insertAtHead) {
        pictureItems.add(0, spImgItem)
      } else if (pictureItems.size >= 1) {
        pictureItems[0] = spImgItem
      } else {
        pictureItems.add(spImgItem)
      }
      hasTopImage = true
    }

    if (!resultUrl.isNullOrBlank()) {
      val resultItem = CheckItem()
      if (!resultItem.isChecked()) {
          resultItem.setChecked(true)
      }
      resultItem.setImageUrl(resultUrl)
      // The size is read before insertion, and slot 1 is used when the special image already holds
      // slot 0. Example: with the head flag set, [sp, m] becomes [sp, result, m]; after a gallery,
      // [sp, b, c] becomes [sp, result, c].
      val length = pictureItems.size
      if (!spGoodsUrl.isNullOrEmpty()) {
          if (insertAtHead) {
              pictureItems.add(1, resultItem)
          } else if (length >= 2) {
              pictureItems[1] = resultItem
          } else {
              pictureItems.add(resultItem)
          }
      } else {
          if (insertAtHead) {
              pictureItems.add(0, resultItem)
          } else if (length >= 1) {
              pictureItems[0] = resultItem
          } else {
              pictureItems.add(resultItem)
          }
      }
    }

    val qrCodeUrl = qrCodeResult?.getImageUrl()
    if (!qrCodeUrl.isNullOrBlank()) {
        val qrCodeItem = CheckItem()
        qrCodeItem.setImageUrl(qrCodeUrl)
        qrCodeItem.setSource(0)
        // 列表已有 9 张及以上时，二维码图替换第 9 张（下标 8），否则追加到末尾
        if (pictureItems.size >= 9) {
            pictureItems[8] = qrCodeItem
        } else {
            pictureItems.add(qrCodeItem)
        }
    }

    // Whatever ends up at position 0 is checked by default, and the special and result images are
    // also checked.
    if (pictureItems.size > 0) {
        pictureItems[0].setChecked(true)
    }

    // The picture and video trackers share this one adapter, and the list shown comes from
    // getCheckItems through the current mode.
    val adapter = ShareImageListAdapter(fragment, this, recyclerView, parentView)
    adapter.setBannerEnabled(hasTopImage)
    val layoutManager =
      GridLayoutManager(fragment.activity, 3, GridLayoutManager.VERTICAL, false)
    recyclerView.setAdapter(adapter)
    recyclerView.setLayoutManager(layoutManager)
    recyclerView.addItemDecoration(adapter.itemDecoration)
    picContainer.setVisibility(View.VISIBLE)
    val items = getCheckItems()
    // The label depends on whether the current list holds more than nine items, matching the cap
    // used by select-all.
    selectAllText.setText(if (items.size > 9) "前9个" else "全选")
    pictureSelector = ImprManager(adapter)
    videoSelector = ImprManager(adapter)
    currentSelector()?.track()
  }

  fun setSpGoodsImageResult(data: GenerateSpGoodsImageResponse.ResultBean) {
    spGoodsImageResult = data
  }

  fun setImageResult(data: GenerateImageResponse.ResultBean) {
    imageResult = data
  }

  fun setQrCodeResult(data: GenerateQrCodeUrlResponse.ResultBean) {
    Logger.info(TAG, "setQrCodeUrlData " + data.getImageUrl())
    qrCodeResult = data
  }

  fun onDataReady() {
    Logger.info(TAG, "onDataReady")
    displayImage()
  }

  fun refreshSelector(parentView: View) {
    currentSelector()?.track()
  }

  private fun handleClick(view: View) {
    // Example with 12 items and the flag false: items 0 to 8 become checked, 9 to 11 are cleared,
    // and the flag turns true. With the flag true, only items 0 to 8 are unchecked and the rest
    // keep their state.
    if (view == selectAllButton) {
      val items = getCheckItems()
      val total = items.size
      val cap = minOf(total, 9)
      for (i in 0 until cap) {
        // isAllSelected still returns the old flag here, because setAllSelected runs after the
        // loop.
        items[i].setChecked(!isAllSelected())
      }
      if (total > 9 && !isAllSelected()) {
        for (i in cap until total) {
          items[i].setChecked(false)
        }
      }
      setAllSelected(!isAllSelected())
      recyclerView.getAdapter()?.notifyDataSetChanged()
      selectAllButton.setSelected(isAllSelected())
      EventTracker.create().withOp("click").withPageSn("12257").withPageElSn("3523688")
          .put("goods_id", fragment.goodsId.toString()).put("share_type", "material").report()
    } else if (view == modeSwitch) {
      // Each mode keeps its own select-all flag, so the button state is read again for the list
      // now shown.
      shareMode = if (shareMode == 0) 1 else 0
      recyclerView.getAdapter()?.notifyDataSetChanged()
      modeSwitch.setSelectMode(shareMode)
      val items2 = getCheckItems()
      val itemCount = items2.size
      selectAllText.setText(if (itemCount > 9) "前9个" else "全选")
      selectAllButton.setSelected(isAllSelected())
      EventTracker.create().withOp("click").withPageSn("12257").withPageElSn("4781479")
          .put("choose_type", if (shareMode == 0) "picture" else "video")
          .put("goods_id", fragment.goodsId.toString()).put("share_type", "material").report()
      // 切换模式后稍等列表刷新，再重新开始曝光统计
      GlobalScope.launch(Dispatchers.Main) {
        delay(100)
        currentSelector()?.track()
      }
    }
  }

  /**
   * Both click listeners route to handleClick, which tells the views apart by identity; the views
   * must exist in rootView or findViewById fails the non-null property.
   */
  init {
    this.fragment = fragment
    this.parentView = parentView
    picContainer = rootView.findViewById<View>(R.id.app_share_pic_view)
    selectAllButton = rootView.findViewById<ImageView>(R.id.app_share_share_pic_select_all_btn)
    selectAllText = rootView.findViewById<TextView>(R.id.app_share_share_pic_select_all_text)
    modeSwitch = rootView.findViewById<ShareModeSwitchView>(R.id.app_share_share_pic_switch)
    recyclerView = rootView.findViewById<RecyclerView>(R.id.app_share_share_pic_list)
    modeSwitch.setTabTexts("图片", "视频")
    modeSwitch.setOnClickListener(::handleClick)
    selectAllButton.setOnClickListener(::handleClick)
  }

  companion object {
    private const val TAG = "ShareImageManager"
  }
}
