/*
 * Process-wide singleton that holds the current image selection and tells registered
 * ImageSelectObserver instances about changes. Selected items live in a synchronized list whose
 * order gives each item's 1-based position. A concurrent map links an item's previous Uri to the
 * item after updateItemFile, and currentUri tracks the item being viewed. addItem, removeItem,
 * updateItemFile and setCurrentUri notify observers, while addItemIfAbsent and clearAll change
 * state silently. Observers register through the inherited android.database.Observable methods.
 */
package com.valdanor.merchant;

import android.content.Context;
import android.database.Observable;
import android.net.Uri;

import com.valdanor.merchant.image_select.media.MediaItem;
import com.valdanor.merchant.image_select.util.ImagePathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageSelectManager extends Observable<ImageSelectObserver> {
    private static ImageSelectManager instance;
    // 选择的结果
    private List<MediaItem> selectedItems = Collections.synchronizedList(new ArrayList<MediaItem>());
    /**
     * Keyed by the Uri an item had before updateItemFile replaced it, so getItemByUri can find the
     * updated item from its old Uri.
     */
    private Map<Uri, MediaItem> uriItemMap = new ConcurrentHashMap<>();
    /**
     * Stays 0 until setMaxCount is called, so isFull returns true even for an empty selection (0
     * >= 0).
     */
    private int maxCount;
    private Uri currentUri;

    private ImageSelectManager() {
    }

    /**
     * Lazy creation with a double check; the class lock is taken only while instance is still
     * null.
     */
    public static ImageSelectManager getInstance() {
        if (instance == null) {
            synchronized (ImageSelectManager.class) {
                if (instance == null) {
                    instance = new ImageSelectManager();
                }
            }
        }
        return instance;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public List<MediaItem> getSelectedItems() {
        return selectedItems;
    }

    public void addItem(MediaItem item) {
        selectedItems.add(item);
        notifyItemSelectionChanged(item);
    }

    /**
     * Unlike addItem, this skips an item already present by equals, sends no notification and
     * clears currentUri.
     */
    public void addItemIfAbsent(MediaItem item) {
        if (selectedItems.contains(item)) {
            return;
        }
        selectedItems.add(item);
        currentUri = null;
    }

    public void removeItem(MediaItem item) {
        selectedItems.remove(item);
        // currentUri is cleared only when the removed item's Uri is the one being viewed.
        // Observers are notified even when the item was not in the list.
        if (item.getUri().equals(currentUri)) {
            currentUri = null;
        }
        notifyItemSelectionChanged(item);
    }

    public boolean containsItem(MediaItem item) {
        return selectedItems.contains(item);
    }

    public boolean isFull() {
        return selectedItems.size() >= maxCount;
    }

    public int getItemPosition(MediaItem item) {
        // Returns a 1-based position; an unselected item gives 0 because indexOf returns -1.
        return selectedItems.indexOf(item) + 1;
    }

    public ArrayList<Uri> getSelectedUris() {
        ArrayList<Uri> uris = new ArrayList<>();
        // Null entries are skipped, and the Uris keep selection order.
        for (MediaItem item : selectedItems) {
            if (item != null) {
                uris.add(item.uri);
            }
        }
        return uris;
    }

    /**
     * 将Uri转换为file路径集合
     *
     * @return file路径集合
     */
    public ArrayList<String> getSelectedPaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaItem item : selectedItems) {
            // Items whose Uri ImagePathUtils cannot turn into a path are left out, so the list can
            // be shorter than the selection.
            String path = ImagePathUtils.getPathFromUri(context, item.getUri());
            if (path != null) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * 更新选图对象为裁切图
     *
     * @param item
     * @param file 裁切图文件
     */
    public void updateItemFile(MediaItem item, File file) {
        MediaItem curItem ;
        // The lookup uses equals, so the stored instance is changed when one is present; otherwise
        // the passed item itself is changed.
        int pos = selectedItems.indexOf(item);
        if (pos >= 0) {
            curItem = selectedItems.get(pos);
        } else {
            curItem = item;
        }
        // Read before uri is overwritten, so the old Uri can be kept as originalUri and used as
        // the map key.
        Uri lastUri = item.getUri();
        curItem.uri = Uri.fromFile(file);
        // Orientation is reset and size is read from the new file, so both describe the file that
        // now backs the item.
        curItem.orientation = 0;
        curItem.size = file.length();
        curItem.setOriginalUri(lastUri);
        curItem.setCropStatus(1);
        uriItemMap.put(lastUri, curItem);
        notifyItemUpdated(curItem);
    }

    public MediaItem getItemByUri(Uri uri) {
        return uriItemMap.get(uri);
    }

    /**
     * set current viewing uri
     */
    public void setCurrentUri(Uri uri) {
        currentUri = uri;
        notifyUriChanged(uri);
    }

    public boolean isCurrentUri(Uri uri) {
        // Returns false whenever either Uri is null, so a null argument never matches.
        return currentUri != null && uri != null && currentUri.equals(uri);
    }

    public Uri getCurrentUri() {
        return currentUri;
    }


    private void notifyItemSelectionChanged(MediaItem item) {
        for (ImageSelectObserver observer : mObservers) {
            observer.onItemSelectionChanged(item);
        }
    }

    private void notifyItemUpdated(MediaItem item) {
        for (ImageSelectObserver observer : mObservers) {
            observer.onItemUpdated(item);
        }
    }

    private void notifyUriChanged(Uri uri) {
        for (ImageSelectObserver observer : mObservers) {
            observer.onUriChanged(uri);
        }
    }

    public void notifyOriginalChanged(boolean isOriginal) {
        for (ImageSelectObserver observer : mObservers) {
            observer.onOriginalChanged(isOriginal);
        }
    }
    /**
     * Neither resets maxCount nor notifies observers.
     */
    public void clearAll() {
        this.selectedItems.clear();
        this.uriItemMap.clear();
        this.currentUri = null;
    }

}
