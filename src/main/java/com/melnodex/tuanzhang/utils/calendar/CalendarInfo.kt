package com.melnodex.tuanzhang.utils.calendar

/**
 *日历事件的数据
 */

class CalendarInfo(
        val startTime: Float, //开始时间
        val endTime: Float,//结束时间
        val alarmTime: Float, //提醒时间
        val title: String,//标题
        val url: String //事件的跳转链接
)
