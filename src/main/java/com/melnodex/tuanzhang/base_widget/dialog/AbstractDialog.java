/*
 * Abstract Dialog base that passes context and theme to Dialog; subclasses add everything else.
 */
package com.melnodex.tuanzhang.base_widget.dialog;

import android.app.Dialog;
import android.content.Context;

public abstract class AbstractDialog extends Dialog {

    public AbstractDialog(Context context, int theme) {
        super(context, theme);
    }

}
