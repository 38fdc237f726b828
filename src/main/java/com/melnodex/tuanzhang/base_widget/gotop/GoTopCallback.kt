/*
 * Host hooks deciding go-top button visibility and handling its click.
 */
package com.melnodex.tuanzhang.base_widget.gotop

interface GoTopCallback {
    fun shouldShow(): Boolean
    fun onGoTopClick()
}
