/*
 * Lays the loader's web views out as stacked pages, each sized to the ad size times a fit-to-frame
 * scale. setAdLoader must run after the loader has a response, since it reads the imp type and web
 * view count. Pages are tagged page0, page1 and so on, which next uses to find them; next hides
 * the current page, moves forward with wrap-around and asks the loader to load the page now shown.
 * Band ads produce no pages.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

// Shows the loader's web views as pages, one visible at a time.
public class APAdPager extends FrameLayout{

	int goodsWidth;
	int goodsHeight;
	Rect displayFrame;
	
	APAdLoader adLoader;
	APAdLoader.ImpType impType;
	
	int currentPage;
	int pageCount;


	public APAdPager(Context context, Rect displayFrame) {
		super(context);
		this.displayFrame = displayFrame;
	}

	/**
	 * Page 0 stays visible and the rest are added INVISIBLE, so they keep their layout size while
	 * hidden.
	 */
	public void setAdLoader(APAdLoader adLoader){
		this.adLoader = adLoader;
		impType = adLoader.getImpType();
		goodsWidth = adLoader.getWidth();
		goodsHeight = adLoader.getHeight();

		currentPage = 0;
		pageCount = getPageCount(impType);
		
		for (int i = 0; i < pageCount; i++){
			View view = getPageView(impType, i);
			addView(view);
			if (i != 0)
				view.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same fit as APAdLoader.getScaleRatio but on the loader's width and height; Band gets 1.
	 */
	public float getScaleRatio(APAdLoader.ImpType impType){
		switch (impType) {
		case FrontFull:
		case Half:
			float goodsRatio = goodsWidth * 1.0f / goodsHeight;
			float baseRatio = displayFrame.width() * 1.0f / displayFrame.height();
			float scale = 1;

			if (goodsRatio > baseRatio)
				scale = displayFrame.width() * 1.0f / goodsWidth;
			else
				scale = displayFrame.height() * 1.0f / goodsHeight;
			
			if (impType.equals(APAdLoader.ImpType.FrontFull) && adLoader.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup))
				scale = (float)(scale * 0.85);
			else if (impType.equals(APAdLoader.ImpType.Half) && adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup))
				scale = (float)(scale * 0.85);
			
			return scale;
		default:
			return 1;
		}
	}
	
	public int getPageCount(APAdLoader.ImpType impType){
		switch (impType) {
		case Band:
			return 0;
		case FrontFull:
		case Half:
			return adLoader.getWebViewCount();
		default:
			return 0;
		}
	}
	
	public int getCurrentPage(){
		return currentPage;
	}
	
	/**
	 * With three pages, next from page 2 wraps to page 0. The loop asks for pageSize web views
	 * from currentPage times pageSize, so with a page size of 1 page 2 loads web view 2; pages
	 * already loading are just returned.
	 */
	public void next(){
		if (!canNext())
			return;
		
		View currentView = findPageView(currentPage);
		if (currentView == null)
			return;
		currentView.setVisibility(View.INVISIBLE);
		
		currentPage++;
		if (currentPage >= pageCount)
			currentPage = 0;

		View nextView = findPageView(currentPage);
		if (nextView == null)
			return;
		nextView.setVisibility(View.VISIBLE);
		
		int pageSize = adLoader.getPageSize();
		int loopCount = 0;
		int start = currentPage * pageSize;
		int wvCount = adLoader.getWebViewCount();
		while (loopCount < pageSize && start < wvCount) {
			adLoader.getWebView(start, true);
			start++;
			loopCount++;
		}
	}
	
	public boolean canPrev(){
		return currentPage > 0;
	}
	
	public boolean canNext(){
		// Because next wraps, it is allowed on any page once there are two or more.
		return pageCount >= 2;
	}

	View findPageView(int pageId){
		return findViewWithTag("page" + pageId);
	}
	
	/**
	 * Only the first page starts loading here; the others are loaded when next shows them. Band
	 * has no pages and returns null.
	 */
	View getPageView(APAdLoader.ImpType impType, int pageIndex){
		// Each page is the ad size times the ratio: 300 by 500 at 3.6 gives 1080 by 1800 px.
		float ratio = getScaleRatio(impType);
		
		switch (impType) {
		case FrontFull:
		case Half:
			View webView = adLoader.getWebView(pageIndex, pageIndex == 0);
			LayoutParams params = new LayoutParams((int)(goodsWidth * ratio), (int)(goodsHeight * ratio));
			webView.setLayoutParams(params);
			webView.setTag("page" + pageIndex);
			return webView;
		default:
			return null;
		}
	}
	
}
