package com.melnodex.tuanzhang.response;

/**
 * @apiNote newShareGoods
 */
public class JSApiNewShareGoodsResponse {

}
