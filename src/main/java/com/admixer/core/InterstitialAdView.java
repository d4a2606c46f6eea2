/*
 * Shows a full-screen interstitial ad: BaseAdView's request-and-load flow runs with isInterstitial
 * set. pushAdView wraps the loaded view, together with a drawn close button, in a translucent
 * Dialog on the caller's Activity and forces that activity to portrait. Dismissing the dialog
 * fires message 5 and then stop. stop cancels loading, dismisses the dialog, detaches this view
 * and restores the saved orientation. loadInterstitialAd must be called first, because pushAdView
 * and stop both use the stored activity.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.admixer.ControlUtil;
import com.admixer.DisplayUtil;

public class InterstitialAdView extends BaseAdView implements DialogInterface.OnDismissListener, View.OnClickListener {

    public InterstitialAdView(Context context) {
        super(context);

        // Set in the constructor so the ad request omits the banner size and the fire* methods
        // send interstitial codes.
        isInterstitial = true;
    }

    Dialog dialog;
    Activity activity;

    public void loadInterstitialAd(Activity activity, Handler handler) {
        this.activity = activity;

        internalStart(handler);
    }

    @Override
    protected void pushAdView(AdItemView adView) {
        FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        currentAdView = adView;
        RelativeLayout layout = new RelativeLayout(activity);
        layout.addView(adView.getView(), adLayoutParams);

        Button closeButton = createCloseButton(activity, Color.BLACK);
        // onClick recognises the close button by id 100.
        closeButton.setId(100);
        closeButton.setOnClickListener(this);
        layout.addView(closeButton);

        // Saved before portrait is forced so that stop can restore it.
        currentOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.addContentView(layout, adLayoutParams);
        dialog.setOnDismissListener(this);
        dialog.show();
    }


    void fireAdClosed() {
        Message msg = eventHandler.obtainMessage(5);
        eventHandler.sendMessage(msg);
    }

    boolean isStopped = false;
    int currentOrientation = -100;

    @Override
    public void stop() {
        // Repeated calls, such as from onDismiss followed by detach, return here.
        if (isStopped) return;

        isStopped = true;

        cancelRequest();
        if (currentAdView != null) {
            ControlUtil.unbindViewReferences(currentAdView.getView());
        }

        if (dialog != null) {
            // dialog is cleared before dismiss, so the resulting onDismiss sees null and neither
            // fires the close event nor enters stop again.
            Dialog dlg = dialog;
            dialog = null;
            dlg.dismiss();
        }

        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        // currentOrientation stays -100 until an ad is shown, so a stop before that restores nothing.
        if (currentOrientation != -100) {
            try {
                activity.setRequestedOrientation(currentOrientation);
            } catch (Throwable e) {
            }
            currentOrientation = -1;
        }
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // Non-null only for a dismissal that stop did not start, such as the close button.
        if (dialog != null) {
            dialog = null;

            fireAdClosed();

            stop();
        }
    }

    @SuppressLint("NewApi")
    Button createCloseButton(Context context, int shapeBaseColor) {
        int displayWidth = DisplayUtil.getDisplayWidth(context);
        int displayHeight = DisplayUtil.getDisplayHeight(context);
        // Sizes scale against a 720x1280 portrait reference, so the shorter side is treated as the
        // width. For example, a 1920x1080 display swaps to 1080x1920 and both ratios become 1.5,
        // giving a 100x100 px button (67*1.5 truncated) with 22 px top and right margins.
        if (displayHeight < displayWidth) {
            int tmp = displayWidth;
            displayWidth = displayHeight;
            displayHeight = tmp;
        }
        float widthRatio = displayWidth / 720f;
        float heightRatio = displayHeight / 1280f;

        Shape pressedShape = new CloseShape(shapeBaseColor, widthRatio, heightRatio, true);
        ShapeDrawable pressedDrawable = new ShapeDrawable(pressedShape);

        Shape normalShape = new CloseShape(shapeBaseColor, widthRatio, heightRatio, false);
        ShapeDrawable normalDrawable = new ShapeDrawable(normalShape);

        StateListDrawable drawable = new StateListDrawable();

        // The pressed state uses the shape with its colours swapped. WILD_CARD matches every
        // state, so it must be added last, because StateListDrawable uses the first state that
        // matches.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(StateSet.WILD_CARD, normalDrawable);


        Button button = new Button(context);

        // setBackground exists from API 16 onward. Older versions fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            button.setBackground(drawable);
        } else {
            button.setBackgroundDrawable(drawable);
        }

        LayoutParams layoutParams = new LayoutParams((int) (67 * widthRatio), (int) (67 * heightRatio));
        layoutParams.setMargins(0, (int) (15 * heightRatio), (int) (15 * widthRatio), 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        button.setLayoutParams(layoutParams);


        return button;
    }

    public void onClick(View view) {
        if (view.getId() == 100 && dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected String getAdShape() {
        return "interstitial";
    }

    /**
     * Draws a rounded square inset from the button edges, with an X made of two rounded bars.
     * inverse swaps the square and cross colours for the pressed state.
     */
    class CloseShape extends Shape {

        RectF myRect = new RectF(0, 0, 0, 0);
        RectF lineRect = new RectF(0, 0, 0, 0);
        int shapeColor;
        int crossColor;
        float widthRatio;
        float heightRatio;
        boolean inverse;

        public CloseShape(int shapeColor, float widthRatio, float heightRatio, boolean inverse) {
            this.shapeColor = shapeColor;
            this.widthRatio = widthRatio;
            this.heightRatio = heightRatio;
            this.inverse = inverse;

            //바탕색이 밝으면 X 표시를 검정색으로 하기위해
            boolean isWhite = DisplayUtil.getColorBrightness(shapeColor) > 0.8;
            crossColor = isWhite ? Color.BLACK : Color.WHITE;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            paint.setColor(inverse ? crossColor : shapeColor);

            //getWidth(), getHeight()가 화면 상에 표시되는 width와 height
            //화면 상 한쪽 margin이 (getWidth()-myRect.width())/2 = 15 * widthRatio
            //따라서 다음 수식에 따르면,
            //myRect.width() = width - (margin * 2)

            myRect.left = 15 * widthRatio;
            myRect.top = 15 * heightRatio;
            // With the 100 px button and ratio 1.5 from above, left is 22.5 and right is 77.5, so
            // the square is 55 px wide.
            myRect.right = myRect.left + getWidth() - myRect.left * 2;
            myRect.bottom = myRect.top + getHeight() - myRect.top * 2;

            float widthRoundRatio = 8 * widthRatio;
            float heightRoundRatio = 8 * heightRatio;
            float lineRatio = 3 * widthRatio;

            // Each bar stops 7/37 of the square's width short of each side, about 10.4 px for a 55
            // px square. A bar is 2*lineRatio thick.
            float inset = myRect.width() * 7f / 37;

            canvas.drawRoundRect(myRect, widthRoundRatio, heightRoundRatio, paint);

            lineRect.set(myRect.left + inset, myRect.top + myRect.height() / 2 - lineRatio, myRect.right - inset,
                    myRect.top + myRect.height() / 2 + lineRatio);

            // Rotating 45 degrees and then -90 degrees about the centre draws the same bar at +45
            // and -45 degrees, which forms the X.
            canvas.rotate(45, getWidth() / 2f, getHeight() / 2f);

            paint.setColor(inverse ? shapeColor : crossColor);
            canvas.drawRoundRect(lineRect, lineRatio, lineRatio, paint);

            canvas.rotate(-90, getWidth() / 2f, getHeight() / 2f);

            paint.setColor(inverse ? shapeColor : crossColor);
            canvas.drawRoundRect(lineRect, lineRatio, lineRatio, paint);
        }
    }

}
