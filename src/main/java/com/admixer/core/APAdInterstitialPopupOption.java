package com.admixer.core;

import android.graphics.Color;

/**
 * Popup-mode settings. Any unset text or colour falls back to a default in its getter.
 */
public class APAdInterstitialPopupOption {

	/** 
	 * 중간 타입일 때 팝업 컨트롤 버튼에 노출될 왼쪽 버튼 이름
	 * 설정하지 않으면 "광고종료" 로 노출.
	 */
	String leftButtonText;
	
	/** 
	 * 중간 타입일 때 팝업 컨트롤 버튼에 노출될 오른쪽 버튼 이름
	 * 설정하지 않으면 "앱종료" 로 노출.
	 */
	String rightButtonText;
	
	/**  왼쪽 버튼에 사용될 색상(hex code). 설정하지 않으면 #575757 로 노출 */	
	String leftButtonColor;
	
	/**  오른쪽 버튼에 사용될 색상(hex code). 설정하지 않으면 leftButtonColor 로 처리 */
	String rightButtonColor;
	
	/** 프레임 버튼의 색상  (hex code) */
	String buttonFrameColor;
	
	/** 중간 광고종료시 백버튼 비활성화 설정 여부 */
	boolean isDisableBackKey;	
	
	/** 중간 광고팝업-오른쪽 버튼 사용여부 */
	boolean isUseRightButton;

	/** 좌측 버튼 Text */
	public String getLeftbuttonText() {
		if(leftButtonText == null) {
			return "광고종료";
		}
		return leftButtonText;
	}

	/** 오른쪽 버튼 Text */
	public String getRightbuttonText() {
		if(rightButtonText == null) {
			return "앱종료";
		}
		return rightButtonText;
	}

	/** 왼쪽 버튼 색상값 */
	public int getLeftButtonColor() {
		if(leftButtonColor == null) {
			return Color.parseColor("#575757");
		}
		// Color.parseColor throws IllegalArgumentException on a malformed hex string. No fallback
		// to the default applies here.
		return Color.parseColor(leftButtonColor);
	}

	/** 오른쪽 버튼 색상값 */
	public int getRightButtonColor() {
		if(rightButtonColor == null) {
			// The right button copies the left button colour, including its default.
			return getLeftButtonColor();
		}
		return Color.parseColor(rightButtonColor);
	}

	/** 프레임 버튼 색상값 */
	public int getButtonFrameColor() {
		if(buttonFrameColor == null) {
			return Color.parseColor("#3d3d3d");
		}
		return Color.parseColor(buttonFrameColor);
	}		
	
}
