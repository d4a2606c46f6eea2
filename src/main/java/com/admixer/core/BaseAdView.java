/*
 * Fetches an ad description as JSON from the house-ad server and picks an AdItemView subtype from
 * the response. It lets that view load, hands it to the subclass through pushAdView, and reports
 * each step as a Handler message. setAdConfig must run before internalStart, because the request
 * URL uses apiKey and the response handling passes adConfig on. loadingAdView holds the view being
 * loaded, and hasDisplableAd marks a received ad that displayAd can still show when load_only is
 * set. Clicks open a web page, a market page or an installed app, depending on landing_type, and
 * are then reported back to the server.
 */
package com.admixer.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.HttpCommand;
import com.admixer.JSONCommand;
import com.admixer.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAdView extends RelativeLayout implements Command.OnCommandCompletedListener, AdItemView.AdItemViewListener {

    protected Handler eventHandler;
    protected String apiKey;
    protected JSONObject adConfig;

    /**
     * Tag that onCommandCompleted uses to recognise that the ad request has completed.
     */
    protected final int CID_AD_REQUEST = 1;
    protected JSONCommand adRequest;

    String adapterName;
    JSONObject adData;
    AdItemView loadingAdView;
    AdItemView currentAdView;
    AdItemView oldAdView;
    protected String ad_cd;

    boolean isInterstitial;

    boolean loadOnly = false;
    boolean hasDisplableAd = false;
    /**
     * Vertical placement for RTB views in getRTBLayoutParams: 0 is top-centred, 2 is
     * bottom-centred, and any other value (the default is 1) is centred in the parent.
     */
    int rtbVAlign = 1;

    public BaseAdView(Context context) {
        super(context);
    }

    protected void internalStart(Handler handler) {
        // Stored before the request goes out, because every fire* method sends through
        // eventHandler.
        eventHandler = handler;

        sendAdRequest();
    }

    public void setAdConfig(JSONObject config) {
        adConfig = config;

        // A JSONException at any key aborts the remaining reads. For example, without app_code
        // neither name nor load_only nor rtbVAlign is read.
        try {
            apiKey = config.getString("app_code");

            if(config.has("log_level")) {
                // log_level is used as an ordinal index into LogLevel.values(), so it must lie
                // within that range.
                Logger.setLogLevel(Logger.LogLevel.values()[config.getInt("log_level")]);
            }

            adapterName = config.getString("name");
            if (config.has("adData")) {
                adData = config.getJSONObject("adData");
            }
            if (config.has("load_only")) {
                this.loadOnly = config.getBoolean("load_only");
            }

            if (config.has("rtbVAlign")) {
                this.rtbVAlign = config.getInt("rtbVAlign");
            }

        } catch (JSONException e) {
		}
    }

    protected abstract void pushAdView(AdItemView adView);
    protected abstract String getAdShape();

    /**
     * Shows an ad that was received but not yet shown, as in load_only mode. Returns false when
     * nothing has been received. For interstitials, fireAdDisplayed clears hasDisplableAd, so a
     * second call also returns false.
     */
    public Boolean displayAd() {
        if(hasDisplableAd && loadingAdView != null) {
            pushAdView(loadingAdView);
            fireAdDisplayed();

            return true;
        }

        return false;
    }

    public abstract void stop();

    @Override
    protected void onDetachedFromWindow() {
        // Detaching runs the subclass's stop, which cancels any pending request and loading view.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Drops the pending HTTP command and any ad view that is still loading, so that the next
     * request starts with neither.
     */
    void cancelRequest() {
        if (adRequest != null) {
            adRequest.cancel();
            adRequest = null;
        }

        if (loadingAdView != null) {
            loadingAdView.stopLoad();
            loadingAdView = null;
        }
    }

    void sendAdRequest() {
        // Cancelling first keeps at most one request in flight and one loading view at a time.
        cancelRequest();

        StringBuilder sb = new StringBuilder(Common.HOUSE_AD_IMPRESS_URL);

        sb.append("?ax_key=" + apiKey);
        sb.append("&response_type=json");
        sb.append("&device_model=" + Common.getDeviceModel());
        sb.append("&sdk_version=1.4.7");
        sb.append("&module_version=0.624");
        sb.append("&os_version=" + Common.getOSVersion());
        sb.append("&platform=" + Common.PLATFORM);

        String adIdString = Common.getAndroidAdId(getContext());
        if (adIdString != null) {
            sb.append("&udid=" + adIdString);
        }
        // udid_use is 0 when ad-id tracking is limited and 1 otherwise. The udid itself is still
        // sent whenever one is available.
        if (Common.getAdIdLimited()) {
            sb.append("&udid_use=0");
        } else {
            sb.append("&udid_use=1");
        }
        sb.append("&network=" + Common.getNetworkType(getContext()));
        sb.append("&ad_shape=" + getAdShape());
        sb.append("&lang=" + Locale.getDefault().getLanguage());

        // Banners always ask for a fixed 320x50 size. Interstitials send no size.
        if (!isInterstitial) {
            sb.append("&width=320");
            sb.append("&height=50");
        }

        adRequest = new JSONCommand(getContext(), sb.toString());
        adRequest.setOnCommandResult(this);
        adRequest.setTag(CID_AD_REQUEST);
        adRequest.execute();
    }

    @Override
    public void onCommandCompleted(Command cmd) {
        if (cmd.getTag() == CID_AD_REQUEST) {
            // The body is taken from the adRequest field, not from cmd.
            JSONObject response = adRequest.getBody();
            handleAdRequest(response);
        }
    }

    void fireAdReceiveFailed(int code, String message) {
        Logger.writeLog(Logger.LogLevel.Debug, message);
        // Message what is 2 for a banner failure and 4 for an interstitial failure. arg1 carries
        // the error code and obj carries the text.
        Message msg = eventHandler.obtainMessage(isInterstitial ? 4 : 2, code, 0, message);
        eventHandler.sendMessage(msg);
    }

    void fireAdReceived() {
        // Does nothing when the loading view has already been cancelled. Otherwise it sends 1 for
        // a banner or 3 for an interstitial, and marks the ad as displayable for displayAd.
        if (loadingAdView == null)
            return;

        Message msg = eventHandler.obtainMessage(isInterstitial ? 3 : 1);
        eventHandler.sendMessage(msg);
        hasDisplableAd = true;
    }

    void fireAdDisplayed() {
        // Only interstitials send the display message (7), and only once per received ad, because
        // hasDisplableAd is cleared here.
        if (!isInterstitial || !hasDisplableAd)
            return;

        hasDisplableAd = false;
        Message msg = eventHandler.obtainMessage(7);
        eventHandler.sendMessage(msg);
    }

    void fireAdClicked() {
        Message msg = eventHandler.obtainMessage(6);
        eventHandler.sendMessage(msg);
    }

    void handleAdRequest(JSONObject jsonReqResult) {
        if (adRequest.getErrorCode() != 0) {
            fireAdReceiveFailed(adRequest.getErrorCode(), adRequest.getErrorMsg());
        } else {
            JSONObject adInfo = adRequest.getBody();

            // Reset for every response, so an earlier ad's ext_color does not carry over.
            bgColor = 0;

            String adShape = "";
            try {
                adShape = adInfo.getString("ad_shape");
                ad_cd = adInfo.getString("ad_cd");

                try {
                    String extColor = adInfo.optString("ext_color");
                    if (extColor != null && extColor.length() > 0) {
                        // ext_color is read as six hex digits RRGGBB. For example, "FF8000" gives
                        // rgb(255, 128, 0). Short or malformed values throw, the inner catch
                        // swallows the error, and bgColor stays 0.
                        bgColor = Color.rgb(Integer.parseInt(extColor.substring(0, 2), 16), Integer.parseInt(extColor.substring(2, 4), 16), Integer.parseInt(extColor.substring(4, 6), 16));
                    }
                    if (adData != null && adInfo.has("iserial")) {
                        adData.put("iserial", adInfo.getString("iserial"));
                    }
                } catch (Throwable e) {
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A missing ad_shape or ad_cd is reported as code -1, and no view is created.
                fireAdReceiveFailed(-1, "Invalid Protocol");
                return;
            }

            // ad_shape "2" selects the rich view whatever code_type says. Otherwise code_type,
            // which defaults to "general" when absent, picks the banner view for "general" and the
            // RTB view for "html". Any other value leaves loadingAdView null, so no load starts
            // and no received or failed event is sent.
            if ("2".equals(adShape)) {
                loadingAdView = createRichAdView();
            } else {
                String codeType = "general";
                try {
                    codeType = adInfo.getString("code_type");
                } catch (JSONException e) {
                }
                if ("general".equals(codeType)) {
                    loadingAdView = createBannerAdView();
                } else if ("html".equals(codeType)) {
                    loadingAdView = createRTBAdView();
                } else {
                    loadingAdView = null;
                }
            }

            if (loadingAdView != null) {
                // The listener is attached before startLoad so that the onAdLoaded and
                // onAdLoadFailed callbacks reach this view.
                loadingAdView.setAdItemViewListener(this);
                loadingAdView.setAdInfo(adConfig, adInfo);
                loadingAdView.startLoad();

            }

        }
    }

    AdItemView createBannerAdView() {
        return new BannerAdView(getContext());
    }

    AdItemView createRichAdView() {
        return new RichAdView(getContext());
    }

    boolean isRTB = false;

    AdItemView createRTBAdView() {
        // Once this is set, later loads in this same view also take the RTB resize path in
        // onAdLoaded.
        isRTB = true;
        AdItemView adView = new RTBAdView(getContext());
        adView.setLayoutParams(getRTBLayoutParams(50));
        return adView;
    }

    LayoutParams getRTBLayoutParams(int height) {
        // Width is always 320 dp, converted to pixels. The height in dp comes from the caller: 50,
        // or 48 for one specific network.
        int width = DisplayUtil.PixelFromDP(getContext(), 320);
        LayoutParams lp = new LayoutParams(width, DisplayUtil.PixelFromDP(getContext(), height));
        if (rtbVAlign != 0) {
            switch (rtbVAlign) {
                case 2:
                    lp.addRule(ALIGN_PARENT_BOTTOM);
                    lp.addRule(CENTER_HORIZONTAL);
                    break;
                default:
                    lp.addRule(CENTER_IN_PARENT);

                    break;
            }
        } else {
            lp.addRule(ALIGN_PARENT_TOP);
            lp.addRule(CENTER_HORIZONTAL);

        }
        return lp;
    }

    public void onAdLoaded(AdItemView adItemView) {
        // RTB views are resized after loading. The height is 50 dp unless rtb_adnetwork names one
        // particular network, which gets 48 dp. A missing rtb_adnetwork throws JSONException, and
        // the resize is skipped.
        if (isRTB) {
            int h = 50;
            try {
                String adNet = (String) adItemView.getAdInfo().get("rtb_adnetwork");
                if (adNet.equals("Cauly")) {
                    h = 48;
                }
                adItemView.getView().setLayoutParams(getRTBLayoutParams(h));
            } catch (JSONException e) {
            }
        }

        // fireAdReceived runs before pushAdView so that hasDisplableAd is already true when
        // fireAdDisplayed checks it. With load_only set, only the received event fires, and
        // displayAd must be called later.
        if (!loadOnly) {
            fireAdReceived();
            pushAdView(adItemView);
            fireAdDisplayed();
        } else {
            fireAdReceived();
        }
    }

    public void onAdLoadFailed(AdItemView adItemView, int errorCode, String errorMessage) {
        fireAdReceiveFailed(errorCode, errorMessage);
    }

    public void onAdClicked(AdItemView adItemView) {

        // landing_url is required and landing_type defaults to "web". Any JSON error returns
        // before the click is reported.
        JSONObject adInfo = adItemView.getAdInfo();

        String landing_url;
        String landing_type = "web";
        try {
            landing_url = adInfo.getString("landing_url");

            if (adInfo.has("landing_type")) {
                landing_type = adInfo.getString("landing_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (landing_url == null || landing_url.length() == 0) {
            Logger.writeLog(Logger.LogLevel.Debug, "Landing url is empty");
            return;
        }

        if (landing_type.equals("web")) {
            openUrl(landing_url);
        } else if (landing_type.equals("market")) {
            // URLs with a market, http or https scheme open directly. Any other value is treated
            // as a package name: the app is launched if it is installed, and otherwise its market
            // details page opens.
            if (landing_url.startsWith("market://") || landing_url.startsWith("http://") || landing_url.startsWith("https://")) {
                openUrl(landing_url);
            } else if (!executeApp(landing_url)) {
                gotoMarket(landing_url);
            }
        } else if (landing_type.equals("tstore")) {
            if (!landing_url.startsWith("tstore://") && !landing_url.startsWith("http://")) {
                landing_url = String.format("tstore://PRODUCT_VIEW/%s/0", landing_url);
            }
            openUrl(landing_url);
        }

        // Reached for every landing type, including unknown ones, and whether or not the target
        // could be opened.
        reportAdClicked(adInfo);
        fireAdClicked();
    }

    public void onNeedOpenUrl(AdItemView adItemView, String url) {
        boolean result = openUrl(url);
        // A click is reported only when an activity was actually started.
        if (result) {
            reportAdClicked(adItemView.getAdInfo());
        }
    }

    boolean openUrl(String url) {
        Logger.writeLog(Logger.LogLevel.Debug, "Opening Url : " + url);

        if (!url.contains(":")) {
            url = "http://" + url;
        }

        try {
            Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 최고 상위 스택으로 activity 올림

            // When some activity handles the intent, the first match is targeted explicitly. When
            // none does, the implicit intent is still started, the resulting exception is caught,
            // and the method returns false.
            List<ResolveInfo> activities = getContext().getPackageManager().queryIntentActivities(intent, 0);
            if (!activities.isEmpty()) {
                intent.setClassName(activities.get(0).activityInfo.packageName, activities.get(0).activityInfo.name);
                Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName :" + activities.get(0).activityInfo.packageName);
                getContext().startActivity(intent);
            } else {
                getContext().startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    void reportAdClicked(JSONObject adInfo) {
        // Clicks are not reported for the admixerrtb adapter.
        if ("admixerrtb".equals(adapterName)) return;

        // Sends the same device parameters as the ad request, plus the ad_cd from the last
        // response. The command's result is never read.
        StringBuilder sb = new StringBuilder(Common.HOUSE_AD_CLICK_URL);

        sb.append("?ax_key=" + apiKey);
        sb.append("&ad_cd=" + ad_cd);
        sb.append("&response_type=json");
        sb.append("&device_model=" + Common.getDeviceModel());
        sb.append("&sdk_version=1.4.7");
        sb.append("&module_version=0.624");
        sb.append("&os_version=" + Common.getOSVersion());
        sb.append("&platform=" + Common.PLATFORM);

        String adIdString = Common.getAndroidAdId(getContext());
        if (adIdString != null) {
            sb.append("&udid=" + adIdString);
        }
        sb.append("&network=" + Common.getNetworkType(getContext()));
        sb.append("&lang=" + Locale.getDefault().getLanguage());

        HttpCommand req = new HttpCommand();
        req.setUrl(sb.toString());

        req.execute();
    }

    int bgColor;

    /**
     * Scans the launcher activities for the package. On a match the loop breaks with i pointing at
     * that entry, and the launch intent reuses it. Returns false when the package is not installed
     * or when the launch throws.
     */
    boolean executeApp(String packageName) {
        try {
            PackageManager pm = getContext().getPackageManager();
            boolean isExist = false;
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);


            List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

            // The display-name order decides which launcher activity is used when a package has
            // more than one.
            Collections.sort(pkgAppsList, new ResolveInfo.DisplayNameComparator(pm));

            int size = pkgAppsList.size();
            int i = 0;
            for (i = 0; i < size; i++) {
                String pkgName = pkgAppsList.get(i).activityInfo.applicationInfo.packageName;
                if (pkgName.equals(packageName)) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                return false;
            }

            Intent launchIntent = new Intent();
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent.setComponent(new ComponentName(
                    pkgAppsList.get(i).activityInfo.applicationInfo.packageName,
                    pkgAppsList.get(i).activityInfo.name
            ));

            getContext().startActivity(launchIntent);

            return true;
        } catch (Throwable e) {
        }

        return false;
    }


    /**
     * Opens the market details page for the package. The intent is pinned to the first handler
     * whose application info resolves; if none resolves, the intent stays implicit. Returns false
     * only when startActivity throws.
     */
    boolean gotoMarket(String packageName) {
        String url = "market://details?id=" + packageName;
        String.format(url);

        Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 최고 상위 스택으로 activity 올림

        String targetPackage = "";

        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> resList = pm.queryIntentActivities(intent, 0);

        for (int i = 0, count = resList.size(); i < count; ++i) {
            targetPackage = resList.get(i).activityInfo.applicationInfo.packageName;

            try {
                pm.getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                targetPackage = "";
            }

            if (targetPackage.length() > 0)
                break;
        }

        if (targetPackage != null && targetPackage.length() > 0) {
            intent.setPackage(targetPackage);
        }

        Logger.writeLog(Logger.LogLevel.Debug, "Opening packageName : " + targetPackage);
        try {
            // Started from the application context, which needs the NEW_TASK flag added above.
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            return false;
        }

        return true;
    }


}
