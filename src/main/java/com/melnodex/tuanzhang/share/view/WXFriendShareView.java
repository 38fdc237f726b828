/*
 * Builds a panel that offers three ways to share one product to a WX chat: a group-buying link, a
 * coupon link and a generated share image. setupShareData stores the ids and starts a
 * QrCodeRequest, passing this view as its ShareContract.ShareView. The onGroupInfoLoaded,
 * onShareUrlLoaded and onShareImageLoaded methods each keep their result in a field and reveal the
 * matching option layout. Tapping an option sets shareMode. share() then builds a ShareImage
 * inside a lambda given to l.a and hands it to ShareManager. Both link modes return early unless
 * urlResult and its goods detail are present, and the image mode reads imageResult, so those
 * results must arrive before share() is called.
 */
package com.melnodex.tuanzhang.share.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.a.b.b_2;
import b.a.l;
import b.a.o;

import com.bumptech.glide.c_2;
import com.melnodex.tuanzhang.base.Tracker;
import com.melnodex.tuanzhang.base.util.ToastUtils;
import com.melnodex.tuanzhang.base_widget.countdowm.CustomCountDownView;
import com.melnodex.tuanzhang.share.R;
import com.melnodex.tuanzhang.share.ShareImage;
import com.melnodex.tuanzhang.share.presenter.SharePresenter;
import com.melnodex.tuanzhang.share.contract.ShareContract;
import com.melnodex.tuanzhang.share.contract.impl.QrCodeRequest;
import com.melnodex.tuanzhang.share.bean.GenerateImageResponse;
import com.melnodex.tuanzhang.share.bean.GenerateUrlResponse;
import com.melnodex.tuanzhang.share.bean.GroupForShareResponse;
import com.melnodex.tuanzhang.share.util.ShareUtils;
import com.melnodex.tuanzhang.share.manager.ShareManager;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.common.env.AppEnv;
import com.valdanor.logger.Logger2;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;

public class WXFriendShareView extends LinearLayout implements ShareContract.ShareView {

    public LinearLayout llGroupBuying;
    private CustomCountDownView countDownView;

    private ImageView qrCodeCover;
    private ImageView groupBuyingIcon;
    private ImageView ticketIcon;
    private ImageView qrCodeImage;
    private LinearLayout ticketLayout;
    private LinearLayout qrCodeLayout;
    private LinearLayout noDiscountLayout;
    private LinearLayout discountLayout;
    private ImageView ticketModeCover;
    private TextView ticketTitle;
    private TextView couponDiscountView;
    private TextView priceAfterDiscount;
    private CircleImageView sponsorAvatar;
    private long countDownStart = 0;

    private GenerateImageResponse.ResultBean imageResult;
    private GenerateUrlResponse.ResultBean urlResult;
    private GroupForShareResponse.ResultBean groupResult;

    /**
     * The chosen option. It is null until a tap or onShareUrlLoaded sets it, and while it is null
     * share() shows a toast and returns.
     */
    private ShareMode shareMode;

    private long groupOrderId;
    private String shortUrl;
    private boolean showDialog;
    private SharePresenter presenter;
    private long goodsId;
    /**
     * Starts at 0 and is replaced only by a positive expire time from a group result, so a later
     * result without one keeps the earlier value.
     */
    private long expireTime;
    private long serverTime;
    private Map<String, String> queryParams;

    public WXFriendShareView(Context context) {
        this(context, null);
    }

    /**
     * initViews must run before bindClickListeners, because the listeners attach to layouts that
     * initViews looks up. In the other order those fields would still be null.
     */
    public WXFriendShareView(Context context, AttributeSet attrs) {

        super(context, attrs);
        initViews(context);
        bindClickListeners();
    }

    /**
     * Stores the arguments in fields that later steps read: groupOrderId for the group link and
     * showDialog in shareLink. It then starts a QrCodeRequest for goodsId with this view, the
     * string "share_friend" and queryParams as given. The returned b_2 is passed to the
     * presenter's addDisposable only when it is non-null.
     */
    public void setupShareData(SharePresenter presenter, boolean showDialog, long goodsId, long groupOrderId, Map<String, String> queryParams) {
        this.goodsId = goodsId;
        this.queryParams = queryParams;
        this.groupOrderId = groupOrderId;
        this.showDialog = showDialog;
        this.presenter = presenter;

        b_2 disposable = new QrCodeRequest(this, getContext()).request(goodsId, "share_friend", queryParams);

        if (disposable != null) {
            presenter.addDisposable(disposable);
        }
    }

    /**
     * 开始倒计时
     *
     * @param longTime 拼团有效截至时间
     */
    private void startCountDown(long longTime) {
        // Starts countDownView toward longTime, with 100 as the second argument. Both listener
        // callbacks are empty, so a tick or the finish triggers nothing in this view.
        countDownView.start(longTime, 100, new CustomCountDownView.OnCountDownListener() {
            @Override
            public void onTick(long days, long times) {

            }

            @Override
            public void onFinish() {

            }
        });

    }

    private void initViews(Context context) {

        // With attachToRoot set to true, inflate adds the layout under this view and returns this
        // view as the root, so each lookup below searches the whole inflated layout.
        View groupView = LayoutInflater.from(context).inflate(R.layout.layout_wechat_friends, this, true);

        qrCodeCover = groupView.findViewById(R.id.img_qr_code_cover);
        groupBuyingIcon = groupView.findViewById(R.id.img_group_buying);
        ticketIcon = groupView.findViewById(R.id.img_ticket);
        qrCodeImage = groupView.findViewById(R.id.img_qr_code);
        llGroupBuying = groupView.findViewById(R.id.ll_group_buying);
        ticketLayout = groupView.findViewById(R.id.ll_ticket);
        qrCodeLayout = groupView.findViewById(R.id.ll_qr_code);
        sponsorAvatar = groupView.findViewById(R.id.iv_sponsor);
        noDiscountLayout = groupView.findViewById(R.id.ll_no_discount);
        discountLayout = groupView.findViewById(R.id.ll_discount);
        countDownView = groupView.findViewById(R.id.count_down);
        ticketModeCover = groupView.findViewById(R.id.img_ticket_mode_cover);
        ticketTitle = groupView.findViewById(R.id.tv_ticket_title);
        couponDiscountView = groupView.findViewById(R.id.tv_coupon_discount);
        priceAfterDiscount = groupView.findViewById(R.id.tv_price_after_discount);

    }

    private void bindClickListeners() {

        // All three layouts share onModeClicked, which tells them apart by view id.
        llGroupBuying.setOnClickListener(view -> onModeClicked(view));

        ticketLayout.setOnClickListener(view -> onModeClicked(view));

        qrCodeLayout.setOnClickListener(view -> onModeClicked(view));
    }

    /**
     * Marks exactly one of the three indicator images with the checked mipmap and resets the other
     * two to the unselected circle, keeping the indicators in step with shareMode. A view with any
     * other id changes nothing.
     */
    private void onModeClicked(View view) {

        int viewId = view.getId();
        if (viewId == R.id.ll_group_buying) {
            shareMode = ShareMode.GROUP_MODE;
            groupBuyingIcon.setBackgroundResource(R.mipmap.ic_checkbox_checked);
            ticketIcon.setBackgroundResource(R.drawable.bg_unselected_circle);
            qrCodeImage.setBackgroundResource(R.drawable.bg_unselected_circle);
        } else if (viewId == R.id.ll_ticket) {
            shareMode = ShareMode.COUPON_MODE;
            groupBuyingIcon.setBackgroundResource(R.drawable.bg_unselected_circle);
            ticketIcon.setBackgroundResource(R.mipmap.ic_checkbox_checked);
            qrCodeImage.setBackgroundResource(R.drawable.bg_unselected_circle);
        } else if (viewId == R.id.ll_qr_code) {
            shareMode = ShareMode.QR_IMAGE_MODE;
            groupBuyingIcon.setBackgroundResource(R.drawable.bg_unselected_circle);
            ticketIcon.setBackgroundResource(R.drawable.bg_unselected_circle);
            qrCodeImage.setBackgroundResource(R.mipmap.ic_checkbox_checked);
        }
    }

    /**
     * Ignores a null result. Otherwise it keeps the result so the group link can read its query
     * values. The group option, sponsor avatar and countdown are set up only when the member list
     * has at least one entry. The avatar comes from the first member and is loaded only when it is
     * non-empty and ShareUtils.isContextAlive passes.
     */
    @Override
    public void onGroupInfoLoaded(GroupForShareResponse.ResultBean resultObject) {

        if (resultObject == null) {
            return;
        }

        groupResult = resultObject;
        if (resultObject.getMemberList() != null && !resultObject.getMemberList().isEmpty()) {
            llGroupBuying.setVisibility(VISIBLE);

            if (!TextUtils.isEmpty(resultObject.getMemberList().get(0).getAvatar())
                    && ShareUtils.isContextAlive(getContext())) {
                c_2.b(getContext())
                        .a(resultObject.getMemberList().get(0).getAvatar())
                        .a(sponsorAvatar);
            }

            // An expire time of 0 or less keeps the previous expireTime, so the countdown below
            // starts from that value, which is 0 on a first result.
            if (resultObject.getGroupOrderVO().getExpireTime() > 0) {
                expireTime = resultObject.getGroupOrderVO().getExpireTime();
            }

            // Likewise, only a positive server time replaces the stored serverTime.
            if (resultObject.getServerTime() > 0) {
                serverTime = resultObject.getServerTime();
            }

            startCountDown(expireTime);
        }
    }

    @Override
    public void onLoadFailed() {

    }

    /**
     * Ignores a null result. Otherwise it makes the coupon link the current mode and keeps
     * urlResult and shortUrl. The coupon panel is filled only when the result carries goods
     * detail.
     */
    @Override
    public void onShareUrlLoaded(GenerateUrlResponse.ResultBean resultObject) {

        if (resultObject == null) {
            return;
        }

        shareMode = ShareMode.COUPON_MODE;
        urlResult = resultObject;
        shortUrl = resultObject.getShortUrl();
        if (getContext() != null
                && resultObject.getGoodsDetail() != null) {
            ticketLayout.setVisibility(VISIBLE);
            if (ShareUtils.isContextAlive(getContext())) {
                c_2.b(getContext()).a(resultObject.getGoodsDetail().getGoodsThumbnailUrl())
                        .a(ticketModeCover);
            }

            ticketTitle.setText(resultObject.getGoodsDetail().getGoodsName());
            // Shows the price after the coupon, computed as min group price minus coupon discount:
            // 2990 - 500 = 2490 goes to formatPrice. A discount of 0 leaves the full price.
            priceAfterDiscount.setText(ShareUtils.formatPrice(resultObject.getGoodsDetail().getMinGroupPrice() - resultObject.getGoodsDetail().getCouponDiscount()));
            if (resultObject.getGoodsDetail().isHasCoupon()) {
                couponDiscountView.setText(ShareUtils.formatPrice(resultObject.getGoodsDetail().getCouponDiscount()));
            } else {
                noDiscountLayout.setVisibility(VISIBLE);
                discountLayout.setVisibility(GONE);
            }

        }
    }

    /**
     * Returns early when the context is null or the image URL is null. Otherwise it keeps the
     * result for shareImage and shows the image option with its preview, loaded only when
     * ShareUtils.isContextAlive passes.
     */
    @Override
    public void onShareImageLoaded(GenerateImageResponse.ResultBean img) {

        if (getContext() == null || img.getImageUrl() == null) {
            return;
        }

        imageResult = img;
        qrCodeLayout.setVisibility(VISIBLE);
        if (ShareUtils.isContextAlive(getContext())) {
            c_2.b(getContext()).a(img.getImageUrl()).a(qrCodeCover);
        }
    }

    /**
     * 微信分享
     */
    public void share() {

        // Dispatches on shareMode. The group and coupon modes both go through shareLink, which
        // picks the URL by mode, and the image mode goes through shareImage. Each case first
        // reports event 60005 with the value 1, 2 or 3 for its mode.
        Logger2.info("WXShareView","share");
        if (shareMode == null) {
            ToastUtils.show(getContext(), getResources().getString(R.string.share_view_no_mode));
            return;
        }
        switch (shareMode) {
            case GROUP_MODE:
                Tracker.track(60005L, 1L);
                shareLink();
                break;
            case COUPON_MODE:
                Tracker.track(60005L, 2L);
                shareLink();
                break;
            case QR_IMAGE_MODE:
                Tracker.track(60005L, 3L);
                shareImage();
                break;
            default:
                break;
        }
    }


    /**
     * Needs urlResult with goods detail even in group mode, because the title, thumbnail and
     * description all come from that detail. Without it the method logs and returns without
     * sharing.
     */
    private void shareLink() {

        if (urlResult == null || urlResult.getGoodsDetail() == null) {
            Logger2.info("WXShareView","goods == null || goods.getGoodsDetail() == null");
            return;
        }

        GenerateUrlResponse.ResultBean.GoodsDetailBean detailBean = urlResult.getGoodsDetail();
        // The lambda builds one ShareImage and passes it to e.a. When the goods has no thumbnail
        // URL, nothing is passed to e.a at all. The thumbnail is fetched by get() inside the
        // lambda; it stays null when ShareUtils.isContextAlive fails, and the ShareImage then
        // carries a null thumb.
        l shareObservable = l.a((o<ShareImage>) e -> {
            if (!TextUtils.isEmpty(detailBean.getGoodsThumbnailUrl())) {
                Bitmap thumbBitmap = null;
                if (ShareUtils.isContextAlive(getContext())) {
                    thumbBitmap = c_2.b(getContext())
                            .h()
                            .a(detailBean.getGoodsThumbnailUrl())
                            .b()
                            .get();
                }

                ShareImage wxWebpageBody = new ShareImage();
                // The default description string is used when the goods description is null or
                // empty.
                String shareDesc = getResources().getString(R.string.share_default_desc);
                if (!TextUtils.isEmpty(detailBean.getGoodsDesc())) {
                    shareDesc = detailBean.getGoodsDesc();
                }
                wxWebpageBody.setTitle(buildShareTitle(detailBean, shareMode));
                wxWebpageBody.setThumb(thumbBitmap);
                wxWebpageBody.setDescription(shareDesc);


                String targetUrl = "";
                // shareMode is read from the field when the lambda runs, not captured at this
                // point. For any mode other than the two link modes, targetUrl stays empty.
                switch (shareMode) {
                    case GROUP_MODE:
                        Random random = new Random();
                        // The page number is drawn from 1 to 1000. A draw of 654 is replaced by a
                        // second draw from 1 to 652, so 654 never appears. For example, a first
                        // draw of 654 followed by 17 gives group17.html.
                        int sn = random.nextInt(1000) + 1;
                        if (sn == 654) {
                            sn = random.nextInt(652) + 1;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        if (AppEnv.isTestEnv()) {
                            stringBuilder.append(String.format("http://m.test-shop.example/group%d.html", sn));
                        } else {
                            stringBuilder.append(String.format("https://mobile.shop.example/group%d.html", sn));
                        }

                        // group_order_id and melnodex_type go in first, so same-named keys from
                        // getUrlQueryVO replace them through putAll.
                        Map<String, String> params = new HashMap<>();

                        params.put("group_order_id", String.valueOf(groupOrderId));
                        params.put("melnodex_type", "1");
                        if (groupResult != null && groupResult.getUrlQueryVO()!=null) {
                            // Round-trips the query object through Gson so that its serialized
                            // fields become map entries. Fields Gson omits by default, such as
                            // null ones, add no entry and leave the two defaults in place.
                            String queryJson = new Gson().toJson(groupResult.getUrlQueryVO());
                            Map<String, String> queryParams = new Gson().fromJson(queryJson, Map.class);
                            params.putAll(queryParams);
                        }
                        // Pair order follows the HashMap's iteration order. For example,
                        // group_order_id 42 and melnodex_type 1 give
                        // group_order_id=42&melnodex_type=1 or the same pairs reversed.
                        String paramString = buildQueryString(params);
                        stringBuilder.append("?");
                        stringBuilder.append(paramString);
                        targetUrl = stringBuilder.toString();
                        break;
                    case COUPON_MODE:
                        // The coupon link is the URL from the server result, used unchanged.
                        targetUrl = urlResult.getUrl();
                        break;
                }
                wxWebpageBody.setUrl(targetUrl);
                e.a(wxWebpageBody);
            }
        });
        // The scene argument 0 has the same value as ShareOpenConstantsApi.WXSceneSession.
        if (showDialog) {
            ShareManager.shareWebpage(shareObservable, 0);
        } else {
            ShareManager.shareWebpage(shareObservable, 0);
        }
    }

    /**
     * 分享二维码图片
     */
    private void shareImage() {

        // Fetches the bitmap at imageResult's URL inside the lambda and passes a ShareImage
        // carrying only that image to e.a, so imageResult must already be set by
        // onShareImageLoaded. If the fetch throws ExecutionException or InterruptedException, the
        // error is logged and nothing is passed on.
        l<ShareImage> shareObservable = l.a((o<ShareImage>) e -> {
            try {
                Bitmap iconBitmap = null;
               // When ShareUtils.isContextAlive fails, the fetch is skipped and the ShareImage
               // carries a null image.
               if(ShareUtils.isContextAlive(getContext())) {
                   iconBitmap = c_2.b(getContext())
                           .h()
                           .a(imageResult.getImageUrl())
                           .b()
                           .get();
               }
                ShareImage wxWebpageBody = new ShareImage();
                wxWebpageBody.setImage(iconBitmap);
                e.a(wxWebpageBody);
            } catch (ExecutionException | InterruptedException e1) {
                Logger2.error("WXShareView","shareImage", e1);
            }
        });
        ShareManager.shareImage(shareObservable,0);
    }

    /**
     * 将团商品信息转换成title消息
     *
     * @param goods          团商品信息
     * @param currentShareMode 分享模式
     * @return title消息
     */
    private String buildShareTitle(GenerateUrlResponse.ResultBean.GoodsDetailBean goods, ShareMode currentShareMode) {

        // Returns an empty title when resources are unavailable, and also for the image mode,
        // which no case handles. In group mode the title is share_coupon_title filled with a
        // discount prefix, the price after the coupon and the goods name. In coupon mode
        // share_title joins a prefix part and a title part, each chosen by whether couponDiscount
        // is above 0.
        if (getResources() == null) {
            return "";
        }

        String shareTitle = "";
        String leadSalesPrefix;
        String leadSalesTitle;
        String discountPrefix;
        long couponDiscount = goods.getCouponDiscount();
        switch (currentShareMode) {
            case GROUP_MODE:
                // A couponDiscount of 0 or below falls back to share_only_one_prefix, with no
                // amount.
                if (couponDiscount > 0) {
                    discountPrefix = String.format(getResources().getString(R.string.share_coupon_discount_prefix),
                            ShareUtils.formatPrice(couponDiscount));
                } else {
                    discountPrefix = getResources().getString(R.string.share_only_one_prefix);
                }
                leadSalesTitle = String.format(getResources().getString(R.string.share_coupon_title),
                        discountPrefix,
                        ShareUtils.formatPrice(goods.getMinGroupPrice() - couponDiscount),
                        goods.getGoodsName());
                shareTitle = leadSalesTitle;
                break;
            case COUPON_MODE:
                // For example, a discount of 500 with a min group price of 2990 gives
                // share_no_limit_coupon with formatPrice(500), and a second part with
                // formatPrice(2490) and the name. A discount of 0 gives share_only_sell with
                // formatPrice(2990) and share_preferential_good with the name.
                if (couponDiscount > 0) {
                    leadSalesPrefix = String.format(getResources().getString(R.string.share_no_limit_coupon),
                            ShareUtils.formatPrice(couponDiscount));
                    leadSalesTitle = String.format(getResources().getString(R.string.share_join_pinduoduo),
                            ShareUtils.formatPrice(goods.getMinGroupPrice() - couponDiscount),
                            goods.getGoodsName());
                } else {
                    leadSalesPrefix = String.format(getResources().getString(R.string.share_only_sell),
                            ShareUtils.formatPrice(goods.getMinGroupPrice() - couponDiscount));
                    leadSalesTitle = String.format(getResources().getString(R.string.share_preferential_good),
                            goods.getGoodsName());
                }
                shareTitle = String.format(getResources().getString(R.string.share_title), leadSalesPrefix, leadSalesTitle);

                break;
        }

        return shareTitle;
    }

    /**
     * 分享模式
     */
    enum ShareMode {
        /* 拼团*/
        GROUP_MODE,

        /*优惠券*/
        COUPON_MODE,

        /*二维码*/
        QR_IMAGE_MODE,
    }

    /**
     * 拼接参数
     *
     * @param params map型参数
     * @return String类型的请求参数
     */
    private String buildQueryString(Map<String, String> params) {

        // Joins the entries as key=value pairs separated by &, in the map's iteration order,
        // skipping any entry whose key or value is null.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
            builder.append("&");
        }

        // Removes the trailing & by dropping the last character. This expects at least one
        // appended pair, which the group link's two default entries provide.
        return builder.toString().substring(0, builder.toString().length() - 1);
    }
}
