package com.melnodex.tuanzhang.app_flutter.req

/**
 *
 *  用于新建一个空类型的请求
 *  如果某个接口本不需要参数，却不得不传一个参数时，可以新建一个这个空的参数
 */

class FlutterEmptyReq
