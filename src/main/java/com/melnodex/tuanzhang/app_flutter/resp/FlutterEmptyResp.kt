/*
 * Response type with no fields, returned where no data is needed.
 */
package com.melnodex.tuanzhang.app_flutter.resp

class FlutterEmptyResp
