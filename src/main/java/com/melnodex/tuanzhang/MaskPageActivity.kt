/*
 * A PageActivity variant that closes with no transition animation and finishes itself at once when
 * it is recreated from saved state.
 */
package com.melnodex.tuanzhang

import android.os.Bundle

/**
 * 中转页，关闭时不使用转场动画
 */
class MaskPageActivity : PageActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //如果是系统恢复时，需要finish
        if (savedInstanceState != null) {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

}
