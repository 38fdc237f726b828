package com.melnodex.tuanzhang.response;

/**
 * @apiNote showPraiseDialog
 */
public class JSApiShowPraiseDialogResponse {
//    是否点赞: True - 是, False - 否 (Boolean)
    private boolean praise;

    /**
     * The field is a primitive boolean, so an unset response reports false, not null.
     */
    public boolean isPraise() {
        return praise;
    }

    public void setPraise(boolean praise) {
        this.praise = praise;
    }
}
