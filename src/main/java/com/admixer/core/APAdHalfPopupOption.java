package com.admixer.core;

import android.graphics.Color;

/**
 * Button labels and colors for the popup half ad. A null field falls back to a default. Colors are
 * parsed with Color.parseColor, so a malformed string throws IllegalArgumentException from the
 * getter.
 */
public class APAdHalfPopupOption {
	
	// 좌측 버튼 글자(Cancel Button)
	String leftButtonText ;
	// 좌측 버튼 컬러(Cancel Button)
	String leftButtonColor ;  
	// 우측 버튼 글자
	String rightButtonText; 
	// 우측 버튼 컬러
	String rightButtonColor ;  
	// 하단 버튼영역 배경 컬러
	String buttonFrameColor ;
	// back 버튼 비활성화 여부
	boolean isDisableBackKey;
	// 오른쪽 버튼 사용여부
	boolean isUseRightButton;
		
	public String getLeftbuttonText() {
		return leftButtonText == null ? "광고종료" : leftButtonText;
	}
	
	public String getRightbuttonText() {
		return rightButtonText == null ? "앱종료" : rightButtonText;
	}
	
	public int getLeftButtonColor() {
		return leftButtonColor == null ? Color.parseColor("#575757") : Color.parseColor(leftButtonColor);
	}
	
	public int getRightButtonColor() {
		// An unset right color reuses the left color, which itself may be the default.
		return rightButtonColor == null ? getLeftButtonColor() : Color.parseColor(rightButtonColor);
	}
	
	public int getButtonFrameColor()
	{
		return buttonFrameColor == null ? Color.parseColor("#3d3d3d") : Color.parseColor(buttonFrameColor);
	}
}
