/*
 * Previews only the items already selected, copying the manager's selection into the inherited
 * preview adapter and starting at the first one.
 */
package com.valdanor.merchant.image_select;

import android.os.Bundle;

import com.valdanor.merchant.ImageSelectManager;
import com.valdanor.merchant.image_select.media.MediaItem;

import java.util.ArrayList;

public class SelectedPreviewActivity extends BasePreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        // A copy is taken so later changes to the manager's selection do not alter this adapter's
        // list.
        ArrayList<MediaItem> selected =
                new ArrayList<>(ImageSelectManager.getInstance().getSelectedItems());
        this.previewAdapter.setItems(selected);
        this.checkView.setNum(1);
        this.currentPosition = 0;
    }
}
