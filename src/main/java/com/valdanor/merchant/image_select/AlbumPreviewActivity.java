/*
 * Shows every item of one album as full-screen pages, built on BasePreviewActivity's pager and
 * selection UI. onCreate reads the album and the starting item from the intent and starts
 * MediaLoader. The loader then hands a cursor to onMediaLoaded, which turns rows into MediaItem
 * objects and gives them to the pager adapter. For each item it uses the instance
 * ImageSelectManager already holds, so selection numbers match. A URI change reported through the
 * manager reloads the same album, and onDestroy releases the loader.
 */
package com.valdanor.merchant.image_select;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.valdanor.merchant.ImageSelectManager;
import com.valdanor.merchant.image_select.adapter.PreviewAdapter;
import com.valdanor.merchant.image_select.loader.MediaLoader;
import com.valdanor.merchant.image_select.loader.MediaLoaderCallbacks;
import com.valdanor.merchant.image_select.media.Album;
import com.valdanor.merchant.image_select.media.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class AlbumPreviewActivity extends BasePreviewActivity
        implements MediaLoaderCallbacks {

    /**
     * Created with the activity but not usable until onCreate calls init, passing this activity as
     * both the context and the callback target.
     */
    private MediaLoader mediaLoader = new MediaLoader();
    private Album album;
    private boolean selectionRestored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaLoader.init(this, this);
        album = getIntent().getParcelableExtra("EXTRA_ALBUM");
        if (album == null) {
            finish();
            return;
        }
        // Loading is asynchronous and results arrive in onMediaLoaded, so the pager has no pages
        // until then.
        mediaLoader.loadAlbum(album);
        MediaItem item = getIntent().getParcelableExtra("EXTRA_ITEM");

        // The manager's own instance is preferred over the intent's copy because selection
        // position is looked up on the manager's objects.
        MediaItem selected = ImageSelectManager.getInstance().getItemByUri(item.uri);
        if (selected != null) {
            item = selected;
        }
        int index = ImageSelectManager.getInstance().getItemPosition(item);
        // Only a position above zero is shown as a number on the badge; zero or any lower value
        // clears it.
        if (index > 0) {
            checkView.setNum(index);
        } else {
            checkView.clearNum();
        }
    }

    @Override
    public void onLoaderReset() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaLoader.destroy();
    }

    @Override
    public void onMediaLoaded(Cursor cursor) {
        List<MediaItem> itemList = new ArrayList<>();
        while (cursor.moveToNext()) {
            MediaItem item = MediaItem.fromCursor(cursor);
            MediaItem selected = ImageSelectManager.getInstance().getItemByUri(item.uri);
            if (selected != null) {
                item = selected;
            }
            itemList.add(item);
        }

        if (itemList.isEmpty()) {
            return;
        }

        PreviewAdapter adapter = (PreviewAdapter) viewPager.getAdapter();
        if (adapter == null) return;
        adapter.setItems(itemList);

        // When the manager has a current URI and room for another selection, the pager jumps to
        // the first matching item. findFirstSelected also adds that item to the selection.
        if(ImageSelectManager.getInstance().getCurrentUri()!=null&&!ImageSelectManager.getInstance().isFull()){
            MediaItem item=findFirstSelected(itemList);
            if(item!=null){
                int position=itemList.indexOf(item);
                viewPager.setCurrentItem(position, false);
                checkView.setNum(ImageSelectManager.getInstance().getItemPosition(item));
                currentPosition=position;
                updateSelectionUi();
            }
        }

        // The flag limits the jump to the intent's starting item to the first load, so reloads
        // after a URI change keep the user's page.
        if (!selectionRestored) {
            selectionRestored = true;
            MediaItem item = getIntent().getParcelableExtra("EXTRA_ITEM");
            MediaItem selected =
                    ImageSelectManager.getInstance().getItemByUri(item.uri);
            if (selected != null) {
                item = selected;
            }
            int position = itemList.indexOf(item);
            viewPager.setCurrentItem(position, false);
            currentPosition = position;
        }
    }

    private MediaItem findFirstSelected(List<MediaItem> itemList) {
        for (MediaItem item : itemList) {
            if(ImageSelectManager.getInstance().isCurrentUri(item.uri)){
                ImageSelectManager.getInstance().addItemIfAbsent(item);
                return item;
            }
        }
        return null;
    }

    @Override
    public void onUriChanged(Uri uri) {
        super.onUriChanged(uri);
        // Reloading the same album picks up the changed media; onMediaLoaded then runs again with
        // selectionRestored already true.
        mediaLoader.reload(this.album);
    }

}
