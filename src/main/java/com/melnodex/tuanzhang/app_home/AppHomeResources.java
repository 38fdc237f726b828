package com.melnodex.tuanzhang.app_home;

/**
 * Home module resource references.
 */
public final class AppHomeResources {

    public static final class Layout {
        public static final int home_goods_item = R.layout.home_goods_item;
    }

    public static final class Id {
        public static final int c_home_goods_image = R.id.c_home_goods_image;
        public static final int c_home_goods_name = R.id.c_home_goods_name;
        public static final int c_home_goods_price = R.id.c_home_goods_price;
        public static final int c_home_goods_pdd_price = R.id.c_home_goods_pdd_price;
        public static final int c_home_goods_sales_tip = R.id.c_home_goods_sales_tip;
        public static final int c_home_goods_tag = R.id.c_home_goods_tag;
        public static final int c_home_goods_divider = R.id.c_home_goods_divider;
    }

    public static final class Color {
        public static final int goods_tag_default_text = R.color.goods_tag_default_text;
    }
}
