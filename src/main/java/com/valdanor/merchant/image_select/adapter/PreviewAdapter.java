package com.valdanor.merchant.image_select.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.valdanor.merchant.image_select.PreviewItemFragment;
import com.valdanor.merchant.image_select.media.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the preview pager, one PreviewItemFragment per media item. getItem gives the item at a
 * page; instantiateItem gives the page's fragment.
 */
public class PreviewAdapter extends PagerAdapter {

    public interface OnPrimaryItemSetListener {
        void onPrimaryItemSet(int position);
    }

    private final FragmentManager fragmentManager;
    private final OnPrimaryItemSetListener listener;
    private final List<MediaItem> items = new ArrayList<>();
    private FragmentTransaction transaction;

    public PreviewAdapter(Context context, FragmentManager fragmentManager, OnPrimaryItemSetListener listener) {
        this.fragmentManager = fragmentManager;
        this.listener = listener;
    }

    public void setItems(List<MediaItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public MediaItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public int indexOf(MediaItem item) {
        return items.indexOf(item);
    }

    /** Puts the changed item (an edited or cropped copy) in place of its page. */
    public void updateItem(MediaItem item, int position) {
        if (position >= 0 && position < items.size()) {
            items.set(position, item);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = "preview:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = PreviewItemFragment.newInstance(items.get(position));
            transaction().add(container.getId(), fragment, tag);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (listener != null) {
            listener.onPrimaryItemSet(position);
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }
}
