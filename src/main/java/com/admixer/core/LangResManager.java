/*
 * Picks the Korean or English array by the default locale's language on each call, and indexes it
 * by the MsgId ordinal.
 */
package com.admixer.core;

import java.util.Locale;

/** The dialogs' texts: Korean on a Korean device, English elsewhere. */
class LangResManager {

	enum MsgId {
		NotToday,
		Open,
		Download,
		Update,
		Review,
		Cancel,
		Close,
		OK,
		NoTStore
	}

	/**
	 * The entries follow MsgId's order; a new id needs a string at the same index in both arrays,
	 * or getMessage throws ArrayIndexOutOfBoundsException.
	 */
	static final String[] KOREAN = {
		"오늘 하루 보지 않기", "열기", "다운로드", "업데이트", "리뷰 쓰기", "취소", "닫기", "확인", "T store가 설치되어 있지 않습니다."
	};

	static final String[] ENGLISH = {
		"Don't show today", "Open", "Download", "Update", "Review", "Cancel", "Close", "OK", "T store is not installed."
	};

	static String getMessage(MsgId id) {
		String[] messages = "ko".equals(Locale.getDefault().getLanguage()) ? KOREAN : ENGLISH;
		return messages[id.ordinal()];
	}
}
