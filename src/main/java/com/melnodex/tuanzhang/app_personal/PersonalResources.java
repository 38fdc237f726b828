package com.melnodex.tuanzhang.app_personal;

/**
 * Personal module resource references.
 */
public final class PersonalResources {

    public static final class Layout {
        public static final int recommend_goods_item = R.layout.recommend_goods_item;
        public static final int recommend_loading_item = R.layout.recommend_loading_item;
    }

    public static final class Id {
        public static final int recommend_goods_image = R.id.recommend_goods_image;
        public static final int recommend_goods_ad_tag = R.id.recommend_goods_ad_tag;
        public static final int recommend_goods_name = R.id.recommend_goods_name;
        public static final int recommend_goods_tag = R.id.recommend_goods_tag;
        public static final int recommend_goods_price = R.id.recommend_goods_price;
        public static final int recommend_pdd_price = R.id.recommend_pdd_price;
        public static final int recommend_sales_tip = R.id.recommend_sales_tip;
    }

    public static final class Color {
        public static final int tag_text_default = R.color.tag_text_default;
    }
}
