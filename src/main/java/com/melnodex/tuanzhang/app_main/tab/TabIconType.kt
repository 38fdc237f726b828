package com.melnodex.tuanzhang.app_main.tab

/**
 * Tab 图标类型
 */
enum class TabIconType {
    /**
     * 默认模式
     */
    MIXED,
    
    /**
     * 首页使用
     */
    LARGE_ICON
}
