/*
 * Marker module interface whose class serves as the router lookup key.
 */
package com.melnodex.tuanzhang.share_api;

import com.valdanor.router.ModuleService;

interface IIShareService extends ModuleService {

}
