/*
 * Watches the system clipboard and remembers the text of the newest clip, reading it only through
 * SensitiveApiGuard. A change is dropped when there is no clip, the clip has no items, or its
 * label equals the app's own clip label string. Otherwise the first item's text, when present, is
 * logged by length and stored in lastText.
 */
package com.melnodex.tuanzhang.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.text.TextUtils

import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.webframe.WebFrameResources

import com.valdanor.logger.Logger2

import xmg.mobilebase.privacy.SensitiveApiGuard

/**
 * The fragment and clipboard manager come with the constructor, so they are in place before the
 * first clip change.
 */
class ClipboardListener(
    private val fragment: BaseFragment,
    private val clipboardManager: ClipboardManager
) : ClipboardManager.OnPrimaryClipChangedListener {
    companion object {
    }

    /**
     * Keeps its previous value when a clip is skipped or its first item has no text.
     */
    private var lastText: String? = null

    override fun onPrimaryClipChanged() {
        val hasPrimaryClip = SensitiveApiGuard.hasPrimaryClip(clipboardManager)
        if (!hasPrimaryClip || SensitiveApiGuard.getPrimaryClip(clipboardManager) == null || SensitiveApiGuard.getPrimaryClip(
                clipboardManager
            )!!.getItemCount() <= 0
        ) {
            return
        }
        val clipDescription = SensitiveApiGuard.getPrimaryClipDescription(clipboardManager)
        // Ignore clips labelled as the app's own copies
        if (clipDescription != null) {
            if (!TextUtils.isEmpty(clipDescription.getLabel())
                    && clipDescription
                            .getLabel() == fragment.getString(WebFrameResources.WebFrameStrings.clipLabel)
            ) {
                return
            }
        }
        val clipData = SensitiveApiGuard.getPrimaryClip(clipboardManager)!!
        // Only the first item is read; later items are ignored.
        val item: ClipData.Item = clipData.getItemAt(0)
        val itemText = item.getText()
        if (itemText != null) {
            Logger2.info("ClipboardManager", "copied text length: ${itemText.length}")
            lastText = itemText.toString()
        }
    }
}
