/*
 * Builds the WeChat Moments share panel: a grid of selectable product images plus a copyable
 * promotional text. After construction, initShare fires the QR-code request. Its callbacks arrive
 * separately: onImageResult or onImageFail for the image, and onUrlResult for the link. Each one
 * adds to responseCount, and the grid and text are drawn only once both have counted. Both
 * callbacks write into the shared checkItems list, and a generated image, when present, ends in
 * slot 0. shareToWeChat then reads the checked items and copyItem (toggled by onCopyClick) to copy
 * the text and pass the first checked image to ShareManager.
 */
package com.melnodex.tuanzhang.share.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b.a.l;
import b.a.o;

import com.melnodex.tuanzhang.base.Tracker;
import com.melnodex.tuanzhang.base.util.ToastUtils;
import com.melnodex.tuanzhang.share.R;
import com.melnodex.tuanzhang.share.ShareImage;
import com.melnodex.tuanzhang.share.presenter.SharePresenter;
import com.melnodex.tuanzhang.share.contract.ShareContract;
import com.melnodex.tuanzhang.share.contract.request.QrCodeRequest;
import com.melnodex.tuanzhang.share.bean.CheckItem;
import com.melnodex.tuanzhang.share.bean.GenerateImageResponse;
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse;
import com.melnodex.tuanzhang.share.bean.GroupForShareResponse;
import com.melnodex.tuanzhang.share.adapter.ShareImageAdapter;
import com.melnodex.tuanzhang.share.util.ShareUtils;
import com.melnodex.tuanzhang.share.manager.ShareManager;
import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * 朋友圈分享
 */
public class WXTimeLineShareView extends LinearLayout implements ShareContract.ShareView
{
    private RecyclerView galleryView;
    private TextView contentView;
    private ImageView copyIcon;
    private LinearLayout copyButton;

    /**
     * Selectable images in grid order. onUrlResult may replace this list with a sublist of at most
     * nine entries, and displayImages hands it to the adapter as it stands.
     */
    private List<CheckItem> checkItems;
    /**
     * Tracks the checked state of the copy-text option; onCopyClick toggles it and shareToWeChat
     * reads it.
     */
    private CheckItem copyItem;

    private long goodsId;
    private long groupId;

    private SharePresenter presenter;
    /**
     * Kept so displayText can build the text once both responses are in; it stays null until a
     * complete URL result arrives.
     */
    private GenerateUrlResponse.ResultBean urlResult;
    private Map<String, String> extraParams = new HashMap<>();
    //已返回的请求数，图片和链接都返回后再展示
    private int responseCount = 0;

    public WXTimeLineShareView(Context context)
    {
        this(context, null);
    }

    public WXTimeLineShareView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Views must be inflated before bindListeners attaches the click listener to copyButton,
        // and initFields runs before any callback can touch checkItems.
        findViews(context);
        initFields();
        bindListeners();
    }

    private void initFields()
    {
        copyItem = new CheckItem();
        checkItems = new ArrayList<>();
    }

    private void findViews(Context context)
    {
        View rootView = LayoutInflater.from(context).inflate(R.layout.layout_friends_of_circle, this, true);
        galleryView = rootView.findViewById(R.id.rv_gallery);
        contentView = rootView.findViewById(R.id.tv_content);
        copyIcon = rootView.findViewById(R.id.iv_copy);
        copyButton = rootView.findViewById(R.id.ll_copy);
    }

    public void initShare(SharePresenter presenter, long goodsId, long groupId, Map<String, String> extraParams)
    {
        this.goodsId = goodsId;
        this.groupId = groupId;
        this.presenter = presenter;
        this.extraParams = extraParams;
        // The request reports back through this view's ShareView callbacks, so checkItems and
        // copyItem must already exist; the tag and extra parameters travel with the goods id.
        b.a.b.b_2 disposable = new QrCodeRequest(this, getContext()).request(this.goodsId, "share_time_line", this.extraParams);
        if (disposable != null) {
            this.presenter.addDisposable(disposable);
        }
    }

    public void bindListeners()
    {
        copyButton.setOnClickListener(WXTimeLineShareView.this::onCopyClick);
    }

    public void shareToWeChat()
    {
        if (copyItem.isChecked()) {
            ToastUtils.show(getContext(), getResources().getString(R.string.share_friends_copy_text));
            // Copies whatever text displayText last set; before both responses arrive, that is
            // whatever the layout holds.
            String content = String.valueOf(contentView.getText());
            ShareUtils.copyToClipboard(getContext(), content);
            // 复制文本埋点
            Tracker.track(60005L, 4L);
        }

        List<String> imageUrls = new ArrayList<>();
        for (CheckItem item : checkItems) {
            if (item.isChecked()) {
                imageUrls.add(item.getImageUrl());
            }
        }

        // Exactly one checked image takes the single-image code; any other count, including zero,
        // takes the multi-image code.
        if (imageUrls.size() == 1) {
            // 只分享一张图片
            Tracker.track(60005L, 5L);
        } else {
            // 分享多张图片
            Tracker.track(60005L, 6L);
        }

        // Only the first checked URL is loaded into a bitmap, blocking on get() inside the emitter
        // body. If sharing is unavailable or nothing is checked, the ShareImage carries a null
        // bitmap.
        ShareManager.share(l.a((o<ShareImage>) emitter -> {
            try {
                Bitmap bitmap = null;
                if (ShareUtils.isShareAvailable(getContext()) && !imageUrls.isEmpty()) {
                    bitmap = (Bitmap) com.bumptech.glide.c_2.b(getContext()).h().a(imageUrls.get(0)).b().get();
                }
                ShareImage image = new ShareImage();
                image.setBitmap(bitmap);
                emitter.a(image);
            } catch (ExecutionException | InterruptedException e) {
                Logger2.i(org.greenrobot.eventbus.c_2.a, "shareImage", e);
            }
        }), 1);
    }

    @Override
    public void onGroupResult(GroupForShareResponse.ResultBean info)
    {

    }

    @Override
    public void onImageResult(GenerateImageResponse.ResultBean info)
    {
        // Counted before the null check, so an empty image result still lets the view display once
        // the URL result has counted.
        responseCount++;

        if (info != null && info.getImageUrl() != null) {
            CheckItem checkItem = new CheckItem();
            checkItem.setImageUrl(info.getImageUrl());
            // Slot 0 is reserved for the generated image. If the URL result came first, its first
            // gallery image is overwritten here; if this came first, onUrlResult skips gallery
            // index 0. For example, gallery [g0, g1, g2] ends as [img, g1, g2] in either order.
            if (checkItems.isEmpty()) {
                checkItems.add(checkItem);
            } else {
                checkItems.set(0, checkItem);
            }

            if (responseCount == 2) {
                displayImages();
                displayText();
            }
        } else {
            if (responseCount == 2) {
                displayImages();
                displayText();
            }
        }
    }

    @Override
    public void onImageFail()
    {
        Logger2.i(org.greenrobot.eventbus.c_2.a, "requestQrCodeImageFail");

        // A failure still counts as the image response, so the gallery and text can show without a
        // generated image.
        responseCount++;
        if (responseCount == 2) {
            displayImages();
            displayText();
        }
    }

    @Override
    public void onUrlResult(GenerateUrlResponse.ResultBean urlResult)
    {
        // 返回结果不完整时直接忽略
        if (urlResult == null || urlResult.getGoodsDetail() == null ||
                urlResult.getGoodsDetail().getGoodsGalleryUrls() == null) {
            // Returning here skips the count, so an incomplete result does not move responseCount
            // towards display.
            return;
        }
        responseCount++;
        this.urlResult = urlResult;

        // Starting at 1 when the generated image already sits in slot 0 gives the same list as
        // when the image arrives later and replaces gallery index 0.
        int imagePosition = 0;
        if (!checkItems.isEmpty()) {
            imagePosition = 1;
        }

        for (int i = imagePosition; i < urlResult.getGoodsDetail().getGoodsGalleryUrls().size(); i++) {
            CheckItem checkItem = new CheckItem();
            checkItem.setImageUrl(urlResult.getGoodsDetail().getGoodsGalleryUrls().get(i));
            checkItems.add(checkItem);
        }

        // Caps the grid at nine entries. With 12 gallery URLs plus the generated image, the kept
        // entries are img and g1 to g8, and g9 to g11 are dropped, whichever response came first.
        if (checkItems.size() > 9) {
            checkItems = checkItems.subList(0, 9);
        }

        if (responseCount == 2) {
            displayImages();
            displayText();
        }
    }

    private void onCopyClick(View view)
    {
        if (view.getId() == R.id.ll_copy) {
            // Toggling only changes the state and the icon; the choice takes effect when
            // shareToWeChat reads copyItem.
            copyItem.changeChecked();
            if (copyItem.isChecked()) {
                copyIcon.setImageResource(R.drawable.ic_checkbox_checked);
            } else {
                copyIcon.setImageResource(R.drawable.ic_checkbox_unchecked);
            }
        }
    }

    private void displayImages()
    {
        Logger2.i(org.greenrobot.eventbus.c_2.a, "displayImage");
        // A new adapter and a three-column layout manager are set on every call, covering the
        // whole current checkItems list.
        ShareImageAdapter imageAdapter = new ShareImageAdapter(checkItems, presenter);
        GridLayoutManager imageLayoutManager = new GridLayoutManager(getContext(), 3) {
            @Override
            public boolean g()
            {
                return false;
            }
        };
        galleryView.setAdapter(imageAdapter);
        galleryView.setLayoutManager(imageLayoutManager);
    }

    private void displayText()
    {
        Logger2.i(org.greenrobot.eventbus.c_2.a, "displayImage, mUrlResponse = %s", urlResult);
        if (urlResult != null && urlResult.getGoodsDetail() != null) {
            String textContent;
            GenerateUrlResponse.ResultBean.GoodsDetailBean goodsDetailBean = urlResult.getGoodsDetail();
            String goodsName = goodsDetailBean.getGoodsName();
            // With a coupon, the first label pairs with the minimum group price; without one, the
            // other label pairs with the minimum normal price.
            String priceRemark = goodsDetailBean.isHasCoupon() ? getResources().getString(R.string.share_friends_origin_price) : getResources().getString(R.string.share_friends_market_price);
            String price = ShareUtils.formatPrice(goodsDetailBean.isHasCoupon() ? goodsDetailBean.getMinGroupPrice() : goodsDetailBean.getMinNormalPrice());
            String afterCouponPriceRemark = goodsDetailBean.isHasCoupon() ? getResources().getString(R.string.share_friends_price_after_discount) : getResources().getString(R.string.share_friends_buying_price);
            // The second price is always the minimum group price minus the coupon discount, coupon
            // or not; for example, 2990 and 500 give 2490 before formatPrice.
            String afterCouponPriceText = ShareUtils.formatPrice(goodsDetailBean.getMinGroupPrice() - goodsDetailBean.getCouponDiscount());
            String url = urlResult.getShortUrl();
            // The values fill the format resource in this order: name, first label, first price,
            // second label, second price, short URL.
            textContent = String.format(getResources().getString(R.string.share_friends_text_content), goodsName, priceRemark, price, afterCouponPriceRemark, afterCouponPriceText, url);
            contentView.setText(textContent);
        }
    }
}
