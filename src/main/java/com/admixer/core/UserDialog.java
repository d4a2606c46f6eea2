/*
 * Shows server-configured popup dialogs over an Android activity, one at a time, through a single
 * lazily created instance behind static entry points. startUserDialog stores the activity, key and
 * listener. pushServerConfigData parses a JSON "dialogs" array into a priority-sorted list and, on
 * the first valid push, queues every entry whose issuePoint is "start". checkIssuePage queues
 * "page" entries whose issuePage matches. addDialog filters each candidate before it is queued,
 * and popupNext builds and shows the head of the queue, while onDismiss chains to the next.
 * Listener events go by reflection to a handleDialogEvent(Integer, Object) method, and calls made
 * before start or before a config push do nothing.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.admixer.AppUtil;
import com.admixer.DLTime;
import com.admixer.DisplayUtil;
import com.admixer.Logger;
import com.admixer.Logger.LogLevel;
import com.admixer.PrefUtil;
import com.admixer.core.LangResManager.MsgId;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is its own cancel, dismiss, click and checkbox listener, so every dialog it builds
 * reports back into these shared fields rather than into per-dialog objects.
 */
public class UserDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Host activity given at start; used for preferences, orientation requests and launching
	 * intents, and set to null by stop.
	 */
	Activity mainActivity;
	/**
	 * Priority-sorted dialogs from the latest config push; stays null until the first push and is
	 * replaced as a whole on each one.
	 */
	ArrayList<DialogInfo> dialogList;
	/**
	 * Mirrors the "not today" checkbox of the dialog now shown; popupNext resets it and onDismiss
	 * reads it to write the ":D" preference.
	 */
	boolean todayBlockCheck;
	boolean initialized;
	String axKey;
	/**
	 * Requested orientation saved just before portrait is forced, so onDismiss or stop can put it
	 * back.
	 */
	int lastOrientation;
	/**
	 * Info of the dialog on screen; it counts toward the limit of three in addDialog alongside the
	 * waiting entries.
	 */
	DialogInfo currentDialogInfo;

	// 구성 데이터가 준비된 이후의 start point에 대한 중복 체크 방지
	boolean configReady;
	/**
	 * Makes sure "start" dialogs are queued once per start, even if the config is pushed again.
	 */
	boolean startDialogChecked;

	/**
	 * FIFO of dialogs that passed every filter in addDialog; popupNext takes from index 0.
	 */
	ArrayList<DialogInfo> waitingDialogs;
	/**
	 * Non-null while a dialog is showing; popupNext returns early while it is set, which is what
	 * keeps dialogs to one at a time.
	 */
	Dialog currentDialog;

	// 청취자에게 이벤트를 전달하기 위한 객체. handleDialogEvent(Integer, Object) 시그니처의 메쏘드가 필요함
	Object dialogListener;
	/**
	 * Reflective handle to the listener's method, looked up on first use and cleared by stop.
	 */
	Method eventFireMethod;

	// 업데이트 다이얼로그 처리를 위해 마지막 버전 정보를 얻는다.
	int lastAppVersion;

	/**
	 * A second call without stopUserDialog in between is ignored with a warning, so the first
	 * activity and listener stay in effect.
	 */
	public static void startUserDialog(Activity mainActivity, String axKey, Object dialogListener) {
		UserDialog.getInstance().initUserDialog(mainActivity, axKey, dialogListener);
	}

	public static void stopUserDialog() {
		UserDialog.getInstance().stop();
	}

	public static void checkIssuePage(Activity activity, String issuePage) {
		UserDialog.getInstance().checkPoint(activity, issuePage);
	}

	/**
	 * Ignored until startUserDialog has run, because updateServerConfigData checks initialized
	 * first.
	 */
	public static void pushServerConfigData(JSONObject serverConfig) {
		UserDialog.getInstance().updateServerConfigData(serverConfig);
	}

	static UserDialog instance;
	/**
	 * The static field holds the one instance for the life of the process; stop only clears its
	 * state.
	 */
	static UserDialog getInstance() {
		if (instance == null)
			instance = new UserDialog();

		return instance;
	}

	/**
	 * Resets the queue and flags for a fresh start; dialogList is left as is here because stop
	 * already sets it to null.
	 */
	void initUserDialog(Activity mainActivity, String axKey, Object dialogListener) {
		if (initialized) {
			Logger.writeLog(LogLevel.Warn, "User Dialog Already Initialized");
			return;
		}

		this.mainActivity = mainActivity;
		this.axKey = axKey;
		initialized = true;
		configReady = false;
		startDialogChecked = false;
		this.currentDialogInfo = null;
		this.waitingDialogs = new ArrayList<DialogInfo>();

		this.dialogListener = dialogListener;

		// Until a config supplies last_app_version this stays 0, so an Update dialog is always
		// dropped: a version code of 15 gives 15 >= 0.
		lastAppVersion = 0;
	}

	/**
	 * Entries that throw JSONException or whose init returns false are skipped, so the list may be
	 * shorter than the array. Collections.sort is stable, so entries with equal priority keep
	 * their server order and a lower priority value comes first.
	 */
	void updateDialogInfo(JSONArray dialogArray) {
		ArrayList<DialogInfo> newList = new ArrayList<DialogInfo>();

		JSONObject theDialogPolicy;
		DialogInfo theDialog;
		int dLen = dialogArray.length();

		for (int i = 0; i < dLen; i++) {
			try {
				theDialogPolicy = dialogArray.getJSONObject(i);
				theDialog = new DialogInfo();
				if (theDialog.init(mainActivity.getApplicationContext(), theDialogPolicy))
					newList.add(theDialog);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Collections.sort(newList, new Comparator<DialogInfo> () {
			public int compare(DialogInfo first, DialogInfo second) {
				if (first.priority < second.priority)
					return -1;
				else if (first.priority > second.priority)
					return 1;
				else
					return 0;
			}

		});

		// The field is assigned only once the list is built and sorted, so readers never see a
		// partial list.
		dialogList = newList;
	}

	void stop() {
		// Stop clears state so a later start can reinitialise; the shown dialog is dismissed
		// first with the orientation restored here, as onDismiss returns early because
		// initialized is already false.
		if (!initialized)
			return;

		initialized = false;

		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
			mainActivity.setRequestedOrientation(lastOrientation);
		}

		mainActivity = null;
		axKey = null;
		dialogList = null;
		configReady = false;
		startDialogChecked = false;
		currentDialogInfo = null;
		waitingDialogs = null;
		eventFireMethod = null;
	}

	/**
	 * Exact issuePoint match in priority order; returns an empty array before any config has
	 * arrived.
	 */
	DialogInfo[] findDialog(String issuePointStr) {
		if (dialogList == null)
			return new DialogInfo[0];

		ArrayList<DialogInfo> lst = new ArrayList<DialogInfo>();
		int s = dialogList.size();
		DialogInfo dlg;
		for (int i = 0; i < s; i++) {
			dlg = dialogList.get(i);
			if (dlg.issuePoint.equals(issuePointStr))
				lst.add(dlg);
		}

		return lst.toArray(new DialogInfo[0]);
	}

	/**
	 * Runs its checks in this order: orientation, update version, limit of three, daily block,
	 * version range, popup count. The first one that fails drops the dialog. Only a dialog that
	 * passes them all is queued, along with the activity that asked for it.
	 */
	void addDialog(Activity curActivity, DialogInfo diaInfo) {
		// 회전상태에서는 팝업을 발생하지 않는다. (태블릿 구분이 안된다)
		if (curActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}

		// 버전 업데이트 다이얼로그의 경우 현재 버전과 비교하여 이미 이상이면 팝업을 처리하지 않는다.
		if (diaInfo.dialogType == DialogType.Update) {
			// Shows an update only when the installed version code is below the server's latest;
			// equal or higher skips it.
			if (AppUtil.getAppVersionCode(mainActivity) >= lastAppVersion) {
				return;
			}
		}

		// The shown dialog plus the waiting ones; with one showing and two waiting, wLen is 3 and
		// a fourth request is dropped.
		int wLen = waitingDialogs.size() + (currentDialogInfo != null ? 1 : 0);
		if (wLen >= 3) {
			Logger.writeLog(LogLevel.Debug, diaInfo.getBaseKey() + " ignored (Max concurrent dialog count)");
			return;
		}

		// 차단 처리 대상인 경우 차단 처리 여부를 확인한다.
		String dbKey = diaInfo.getBaseKey() + ":D";
		// onDismiss stores the full DLTime string under ":D". The block applies when its first
		// eight characters equal those of a DLTime made now.
		String dStr = PrefUtil.getStrValue(mainActivity, dbKey, null);
		String today;
		boolean bBlock = false;
		if (dStr != null) {
			DLTime nw = new DLTime();
			today = nw.toString().substring(0, 8);
			if (dStr.substring(0,8).equals(today))
				bBlock = true;
		}

		if (bBlock) {
			Logger.writeLog(LogLevel.Debug, diaInfo.getBaseKey() + " blocked");
			return;
		}

		// 버전 검사를 진행한다.
		int verMe = AppUtil.getAppVersionCode(mainActivity);
		// A bound of 0 or less means no lower limit. The bound is inclusive: a start version of 10
		// accepts version code 10 and rejects 9.
		if (diaInfo.startAppVersion > 0) {
			// 현재 나의 버전이 시작 버전 미만이면 스킵
			if (verMe < diaInfo.startAppVersion) {
				Logger.writeLog(LogLevel.Debug, "Too low version");
				return;
			}
		}

		// Likewise inclusive: an end version of 20 accepts 20 and rejects 21.
		if (diaInfo.endAppVersion > 0) {
			// 현재 나의 버전이 끝 버전 초과면 스킵
			if (verMe > diaInfo.endAppVersion) {
				Logger.writeLog(LogLevel.Debug, "Too Hight version");
				return;
			}
		}

		// 팝업 횟수 체크
		int ptCount = 0;
		// A count of 0 or less means no limit. With count 2, the ":P" counter reaches 2 after two
		// shows, and 2 >= 2 drops further requests.
		if (diaInfo.count > 0) {
			String ptKey = diaInfo.getBaseKey() + ":P";
			ptCount = PrefUtil.getIntValue(mainActivity, ptKey, 0);

			if (ptCount >= diaInfo.count) {
				Logger.writeLog(LogLevel.Debug, "Popup Count Limit : " + ptCount);
				return;
			}
		}

		// The activity rides on the info only while it waits; popupNext clears it as soon as it
		// takes the entry.
		diaInfo.parentActivity = curActivity;

		waitingDialogs.add(diaInfo);
		// Returns at once if a dialog is already up; the queued entry is shown later from
		// onDismiss.
		popupNext();
	}

	/**
	 * Takes the queue head and checks at this point that its activity window is still visible,
	 * since time can pass between the request and the display. Entries that fail this check are
	 * thrown away, and the method recurses to the next.
	 */
	void popupNext() {
		if (currentDialog != null)
			return;

		if (waitingDialogs.size() == 0)
			return;

		DialogInfo firstDi = waitingDialogs.get(0); 
		currentDialogInfo = firstDi;
		waitingDialogs.remove(0);
		final Activity curActivity = firstDi.parentActivity;
		firstDi.parentActivity = null;

		// 이때 parentActivity가 non-null인지도 확인하고, 할당 시점이 팝업 요청 시점과 완전히 일치하는지도 고려해야 한다.
		// 팝업 요청된 시점과 실제 팝업을 하고자 하는 시점이 다르므로 여기서 처리하는게 맞다.
		if (curActivity == null || curActivity.getWindow() == null || curActivity.getWindow().getDecorView() == null || !curActivity.getWindow().getDecorView().isShown()) {
			// Cleared before recursing so the discarded entry neither counts as current nor
			// receives events.
			currentDialogInfo = null;
			popupNext();
			return;
		}

		// Each dialog starts with its checkbox unchecked, so a flag left over from the previous
		// dialog must not carry over.
		todayBlockCheck = false;

		// The dialog is attached to the requesting activity's window, while its views below are
		// built with the application context.
		currentDialog = new Dialog(curActivity, android.R.style.Theme_Translucent_NoTitleBar);
		final Context theContext = mainActivity.getApplicationContext();
		RelativeLayout dialogLayout = new RelativeLayout(theContext);
		// Alpha 128 of 255 gives a half-transparent black backdrop behind the frame.
		dialogLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));
		addContentView(theContext, dialogLayout, currentDialogInfo);

		// MATCH_PARENT and FILL_PARENT are the same constant; the branch picks the name the API
		// level offers.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			currentDialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			currentDialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}

		currentDialog.setOnDismissListener(this);
		currentDialog.setOnCancelListener(this);

		// fire point 처리
		fireEvent(2, getIssuePageName(currentDialogInfo));

		// 가로 모드 여부 처리
		lastOrientation = mainActivity.getRequestedOrientation();
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		currentDialog.show();

		// 확인횟수 1증가
		String ptKey = currentDialogInfo.getBaseKey() + ":P";
		int ptCount = PrefUtil.getIntValue(mainActivity, ptKey, 0) + 1;
		PrefUtil.setIntValue(mainActivity, ptKey, ptCount);

		// fire point 처리
		fireEvent(3, getIssuePageName(currentDialogInfo));
	}

	/**
	 * "start" dialogs report "start" and page dialogs report their issuePage; a null info yields
	 * the literal string "null".
	 */
	String getIssuePageName(DialogInfo theDialog) {
		if (theDialog == null)
			return "null";

		if (theDialog.issuePoint.equals("start"))
			return "start";
		else
			return theDialog.issuePage;
	}

	@SuppressLint("NewApi")
	Button createColorButton(Context ctx, float scaleX, float scaleY, String text, int baseColor, boolean enableBlackBorder) {
		int lightColor = DisplayUtil.setColorBrightness(baseColor, 1.06f);
		int darkColor = DisplayUtil.setColorBrightness(baseColor, 0.88f);
		int borderColor = enableBlackBorder ? Color.BLACK : DisplayUtil.setColorBrightness(baseColor, 0.67f);

		GradientDrawable gdUp = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int [] {lightColor, darkColor});
		gdUp.setStroke((int) (2f * scaleX), borderColor);
		gdUp.setCornerRadius(scaleX * 4f);

		GradientDrawable gdDown = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int [] {darkColor, lightColor});
		gdDown.setStroke((int) (2f * scaleX), borderColor);
		gdDown.setCornerRadius(scaleX * 4f);

		StateListDrawable sLD = new StateListDrawable();
		sLD.addState(new int [] {android.R.attr.state_pressed}, gdDown);
		// StateListDrawable uses the first state that matches, so the wildcard must come after the
		// pressed state or it would hide it.
		sLD.addState(StateSet.WILD_CARD, gdUp);

		Button retVal = new Button(ctx);
		retVal.setText(text);
		if (DisplayUtil.getColorBrightness(baseColor) > 0.5f)
			retVal.setTextColor(Color.BLACK);
		else
			retVal.setTextColor(Color.WHITE);

		retVal.setPadding(0, 0, 0, 0);
		retVal.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * scaleY);
		retVal.setTypeface(Typeface.DEFAULT_BOLD);

		// setBackground exists from API 16; older levels use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			retVal.setBackground(sLD);
		else
			retVal.setBackgroundDrawable(sLD);

		return retVal;
	}

	/**
	 * Draws a rounded square inset by 15 reference units, with an X made from one bar drawn twice
	 * at two rotations. The inverse flag swaps the fill and cross colors for the pressed state.
	 */
	class CloseShape extends Shape {
		int shapeColor;
		int crossColor;
		RectF myRect;
		RectF lineRect;
		float widthRatio;
		float heightRatio;

		boolean inverse;

		public CloseShape(int color, float widthRatio, float heightRatio, boolean inverse) {
			super();

			myRect = new RectF(0,0,0,0);
			lineRect = new RectF(0,0,0,0);

			shapeColor = color;
			this.widthRatio = widthRatio;
			this.heightRatio = heightRatio;
			this.inverse = inverse;

			double brightness = DisplayUtil.getColorBrightness(shapeColor);
			// A very bright base (above 0.8) gets a black cross; every other base gets white.
			crossColor = brightness > 0.8 ? Color.BLACK : Color.WHITE;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			paint.setColor(inverse ? crossColor : shapeColor);

			myRect.left = 15f * widthRatio;
			myRect.top = 15f * heightRatio;
			// Equals width minus left, so the inset is the same on both sides: with ratio 1 and
			// width 67, left is 15 and right is 52.
			myRect.right = myRect.left + getWidth() - (myRect.left * 2f);
			myRect.bottom = myRect.top + getHeight() - (myRect.top * 2f);

			float roundX = 8 * this.widthRatio;
			float roundY = 8 * this.heightRatio;
			float lineRound = 3 * this.widthRatio;
			// Each end of the bar is trimmed by 7/37 of the square's width; a square 37 wide gives
			// a 7-unit gap and a 23-unit bar.
			float xGap = myRect.width() * 7 / 37;

			canvas.drawRoundRect(myRect, roundX, roundY, paint);

			lineRect.set(myRect.left + xGap, myRect.top + (myRect.height() / 2) - lineRound, myRect.right - xGap, myRect.top + (myRect.height() / 2) + lineRound);
			canvas.rotate(45f, getWidth() / 2f, getHeight() / 2f);
			paint.setColor(inverse ? shapeColor : crossColor);
			canvas.drawRoundRect(lineRect, lineRound, lineRound, paint);
			// Rotating -90 from the +45 position lays the same bar at -45 degrees, crossing the
			// first.
			canvas.rotate(-90f, getWidth() / 2f, getHeight() / 2f);
			paint.setColor(inverse ? shapeColor : crossColor);
			canvas.drawRoundRect(lineRect, lineRound, lineRound, paint);
		}
	}

	@SuppressLint("NewApi")
	Button createCloseButton(Context ctx, float scaleX, float scaleY, int baseColor) {
		CloseShape csPressed = new CloseShape(baseColor, scaleX, scaleY, true);
		CloseShape csNormal = new CloseShape(baseColor, scaleX, scaleY, false);

		ShapeDrawable sdPressed = new ShapeDrawable(csPressed);
		ShapeDrawable sdNormal = new ShapeDrawable(csNormal);

		StateListDrawable sLD = new StateListDrawable();
		sLD.addState(new int [] {android.R.attr.state_pressed}, sdPressed);
		sLD.addState(StateSet.WILD_CARD, sdNormal);

		Button retVal = new Button(ctx);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			retVal.setBackground(sLD);
		else
			retVal.setBackgroundDrawable(sLD);

		RelativeLayout.LayoutParams retValParam = new RelativeLayout.LayoutParams((int) (67f*scaleX), (int) (67f*scaleY));
		retValParam.setMargins((int) (620f*scaleX), (int) (177f*scaleY), 0, 0);

		retVal.setLayoutParams(retValParam);

		return retVal;
	}

	@SuppressLint("NewApi")
	RelativeLayout createDialogFrame(Context ctx, int baseColor, float scaleX, float scaleY) {
		GradientDrawable gdUp = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int [] {Color.WHITE, Color.WHITE});
		gdUp.setStroke((int) (3f * scaleX), baseColor);
		gdUp.setCornerRadius(scaleX * 10f);

		RelativeLayout retVal = new RelativeLayout(ctx);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			retVal.setBackground(gdUp);
		else
			retVal.setBackgroundDrawable(gdUp);

		RelativeLayout.LayoutParams retValParam = new RelativeLayout.LayoutParams((int) (601f*scaleX), (int) (632f*scaleY));
		retValParam.setMargins((int) (60f*scaleX), (int) (205f*scaleY), 0, 0);

		retVal.setLayoutParams(retValParam);

		return retVal;
	}

	@SuppressLint("SetJavaScriptEnabled")
	void addContentView(Context ctx, RelativeLayout dialogLayout, final DialogInfo diaInfo) {
		final int w = DisplayUtil.getDisplayWidth(ctx);
		final int h = DisplayUtil.getDisplayHeight(ctx);

		float x = w / 720f;
		float y = h / 1280f;

		// frame 부분 생성
		dialogLayout.addView(createDialogFrame(ctx, diaInfo.color, x, y));

		// close 버튼 생성
		Button b = createCloseButton(ctx, x, y, diaInfo.color);
		// The close button and the left button both use ID 1, so onClick treats either one as
		// close.
		b.setId(1);
		b.setOnClickListener(this);
		dialogLayout.addView(b);

		// 좌측 버튼
		String lMsg = LangResManager.getMessage(getCloseMsgId(diaInfo.dialogType));
		b = createColorButton(ctx, x, y, lMsg, Color.rgb(0xA2, 0xA2, 0xA2), true);
		RelativeLayout.LayoutParams lyp;

		lyp = new RelativeLayout.LayoutParams((int) (295f*x), (int) (58f*y));
		// A Notice has only this button, so it is centered: 212 + 295/2 is about 360, the middle
		// of 720.
		if (diaInfo.dialogType == DialogType.Notice)
			lyp.setMargins((int) (212f*x), (int) (847f*y), 0, 0);
		else
			lyp.setMargins((int) (60f*x), (int) (847f*y), 0, 0);

		b.setLayoutParams(lyp);
		b.setId(1);
		b.setOnClickListener(this);
		dialogLayout.addView(b);

		// 우측 버튼 
		if (diaInfo.dialogType != DialogType.Notice) {
			String rMsg = getActionName(diaInfo);
			b = createColorButton(ctx, x, y, rMsg, diaInfo.color, false);

			lyp = new RelativeLayout.LayoutParams((int) (295f*x), (int) (58f*y));
			lyp.setMargins((int) (365f*x), (int) (847f*y), 0, 0);

			b.setLayoutParams(lyp);
			b.setId(2);
			b.setOnClickListener(this);
			dialogLayout.addView(b);
		}

		// 타이틀 텍스트
		TextView txtTitle = new TextView(ctx);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * y);
		txtTitle.setTextColor(Color.BLACK);
		txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
		txtTitle.setText(diaInfo.title);

		lyp = new RelativeLayout.LayoutParams((int) (542f*x), RelativeLayout.LayoutParams.WRAP_CONTENT);
		lyp.setMargins((int) (93f * x), (int) (228f * y), 0, 0);
		dialogLayout.addView(txtTitle, lyp);

		// 구분 선 그리기
		final int lineTopM = (int) (276f * y);
		// Rounds to the nearest pixel: y = 1.5 gives 2 px.
		final int lineH = (int) (1f * y + 0.5f);
		final int lineW = (int) (542f * x);
		final int lineLeftM = (int) (93f * x);
		View lineView = new View(ctx);
		lineView.setBackgroundColor(Color.rgb(0xa1, 0xa1, 0xa1));
		lyp = new RelativeLayout.LayoutParams(lineW, lineH);
		lyp.setMargins(lineLeftM, lineTopM, 0, 0);
		dialogLayout.addView(lineView, lyp);

		lineView = new View(ctx);
		lineView.setBackgroundColor(Color.rgb(0xD8, 0xD8, 0xD8));
		lyp = new RelativeLayout.LayoutParams(lineW, lineH);
		// A lighter line placed just below the first one gives a two-tone divider.
		lyp.setMargins(lineLeftM, lineTopM + lineH, 0, 0);
		dialogLayout.addView(lineView, lyp);

		// 컨텐츠 뷰
		if (diaInfo.contentFormat == ContentFormat.Html) {
			WebView wv = new WebView(ctx);

			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(false);
			wv.getSettings().setDomStorageEnabled(true);
			wv.setVerticalScrollBarEnabled(true);
			wv.setHorizontalScrollBarEnabled(false);
			wv.getSettings().setBuiltInZoomControls(false);
			wv.getSettings().setSupportZoom(false);
			wv.getSettings().setPluginState(WebSettings.PluginState.ON);
			wv.setBackgroundColor(Color.TRANSPARENT);

			lyp = new RelativeLayout.LayoutParams(lineW, (int) (490f * y));
			lyp.setMargins(lineLeftM, (int) (296f * y), 0, 0);
			dialogLayout.addView(wv, lyp);

			StringBuilder sb = new StringBuilder();
			// Only "<html" in all lowercase or all uppercase counts as a full document; anything
			// else, "<Html" included, is wrapped in a minimal page with a viewport and 10pt gray
			// text.
			if (diaInfo.content.contains("<html") || diaInfo.content.contains("<HTML"))
				sb.append(diaInfo.content);
			else {
				sb.append("<!DOCTYPE html><html><head>");
				sb.append("<meta name=\"HandheldFriendly\" content=\"true\"/><meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\"/><style type=\"text/css\"> body { margin-left: 0px; margin-top: 0px; margin-right: 0px; margin-bottom: 0px; } </style></head><body><div style=\"font-size:10pt;color:#3d3d3d\">");
				sb.append(diaInfo.content);
				sb.append("</div></body></html>");
			}
			// Relative links in the content resolve against the base URL passed here.
			wv.loadDataWithBaseURL("http://localhost", sb.toString(), "text/html", "utf-8", null);
		} else {
			ScrollView sv = new ScrollView(ctx);

			lyp = new RelativeLayout.LayoutParams(lineW, (int) (490f * y));
			lyp.setMargins(lineLeftM, (int) (296f * y), 0, 0);
			dialogLayout.addView(sv, lyp);

			TextView txtContent = new TextView(ctx);
			txtContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * y);
			txtContent.setTextColor(Color.rgb(0x3d,0x3d,0x3d));
			txtContent.setText(diaInfo.content);
			FrameLayout.LayoutParams flp;
			flp = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT) :
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			sv.addView(txtContent, flp);
		}

		// Not today 관련 처리
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_VERTICAL;

		TextView notTodayText = new TextView(ctx);
		notTodayText.setText(LangResManager.getMessage(MsgId.NotToday));
		notTodayText.setTextColor(Color.WHITE);
		notTodayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * y);
		notTodayText.setLayoutParams(llp);

		CheckBox notTodayCheckBox = new CheckBox(ctx);
		notTodayCheckBox.setChecked(false);
		// Checking only sets the flag; the block date is written when the dialog is dismissed.
		notTodayCheckBox.setOnCheckedChangeListener(this);
		notTodayCheckBox.setLayoutParams(llp);

		RelativeLayout.LayoutParams checkedParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		checkedParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Placed at 925, below the buttons, which end at 847 + 58 = 905.
		checkedParam.setMargins(0, (int) (925f*y), 0, 0);

		LinearLayout checkContainer = new LinearLayout(ctx);
		checkContainer.setOrientation(LinearLayout.HORIZONTAL);
		checkContainer.setLayoutParams(checkedParam);
		checkContainer.addView(notTodayText);
		checkContainer.addView(notTodayCheckBox);
		dialogLayout.addView(checkContainer);
	}

	/**
	 * Notice and unknown types give an empty label, but a Notice never gets a right button.
	 */
	String getActionName(DialogInfo newDialog) {
		switch (newDialog.dialogType) {
		case WebLanding:
			return LangResManager.getMessage(MsgId.Open);
		case Download:
			return LangResManager.getMessage(MsgId.Download);
		case Update:
			return LangResManager.getMessage(MsgId.Update);
		case Review:
			return LangResManager.getMessage(MsgId.Review);
		default:
			return "";
		}
	}

	/**
	 * Ignored until a config has been accepted. Matching "page" dialogs are queued in priority
	 * order, each tied to the activity passed here.
	 */
	void checkPoint(Activity activity, String issuePage) {
		if (!configReady) {
			return;
		}

		// 모든 dialogList를 순환하면서 page 값을 비교하여 자식을 추출
		int s = dialogList.size();
		DialogInfo dlg;
		for (int i = 0; i < s; i++) {
			dlg = dialogList.get(i);
			if (dlg.issuePoint.equals("page") && issuePage.equals(dlg.issuePage))
				addDialog(activity, dlg);
		}
	}

	/**
	 * A null config marks the data not ready without touching the list. A missing "dialogs" array
	 * has the same effect through the JSONException path, and the previous list stays in place.
	 */
	void updateServerConfigData(JSONObject serverConfig) {
		if (!initialized)
			return;

		configReady = serverConfig != null;
		if (serverConfig == null)
			return;

		JSONArray dialogArray;
		try {
			// Any failure reading last_app_version falls back to 0 instead of cancelling the whole
			// push.
			try {
				lastAppVersion = serverConfig.getInt("last_app_version");
			} catch (Throwable e) {
				lastAppVersion = 0;
			}

			dialogArray = serverConfig.getJSONArray("dialogs");
			updateDialogInfo(dialogArray);

		} catch (JSONException e) {
			e.printStackTrace();
			configReady = false;
			return;
		}

		// 동시 진입으로 두번 startDialogCheck를 하게 될 가능성이 있음
		if (configReady && !startDialogChecked) {
			startDialogChecked = true;

			fireEvent(1, null);

			if (dialogList.size() == 0)
				fireEvent(6, null);

			DialogInfo[] diaList = findDialog("start");
			int count = diaList.length;

			// Start dialogs are tied to the main activity, since no page activity asked for them.
			for (int i = 0; i < count; i++)
				addDialog(mainActivity, diaList[i]);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (!initialized)
			return;

		// Stores the full current DLTime string; addDialog compares its first eight characters.
		if (todayBlockCheck) {
			DLTime nw = new DLTime();
			String dbKey = currentDialogInfo.getBaseKey() + ":D";
			PrefUtil.setStrValue(mainActivity, dbKey, nw.toString());
		}

		String pointName = getIssuePageName(currentDialogInfo);

		currentDialogInfo = null;
		currentDialog = null;

		mainActivity.setRequestedOrientation(lastOrientation);

		fireEvent(5, pointName);
		// 다음팝업 처리
		popupNext();
	}

	/**
	 * Fires code 4 and dismisses; the dismiss listener then handles the block date, orientation,
	 * code 5 and the next dialog.
	 */
	void closeDialog() {
		if (currentDialog != null) {
			fireEvent(4, getIssuePageName(currentDialogInfo));
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	MsgId getCloseMsgId(DialogType type) {
		switch (type) {
		case Download:
			return MsgId.Cancel;
		case WebLanding:
		case Update:
		case Review:
			return MsgId.Close;
		case Notice:
			return MsgId.OK;
		default:
			return MsgId.Cancel;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 1:	// close 처리
			closeDialog();
			break;
		case 2:	// 수락
			boolean retVal = false;
			switch (currentDialogInfo.dialogType) {
			case WebLanding:
				retVal = actionWebLanding();
				break;
			case Update:
				retVal = actionUpdate();
				break;
			case Download:
				retVal = actionDownload();
				break;
			case Review:
				retVal = actionReview();
				break;
			default:
				break;
			}

			if (retVal) {
				waitingDialogs.clear();
				// The dismiss callback still runs popupNext, but it finds the queue empty.
				currentDialog.dismiss();
				currentDialog = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null landing, or one without "://", falls back to the store details URI for this package.
	 * On failure, the toast appears only when the landing begins with the specific store scheme
	 * checked below.
	 */
	boolean actionUpdate() {
		Uri targetUri;
		if (currentDialogInfo.dialogLanding == null || !currentDialogInfo.dialogLanding.contains("://"))
			targetUri = Uri.parse("market://details?id=" + mainActivity.getPackageName());
		else
			targetUri = Uri.parse(currentDialogInfo.dialogLanding);

		Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			mainActivity.startActivity(intent);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (currentDialogInfo.dialogLanding != null && currentDialogInfo.dialogLanding.startsWith("tstore://"))
				Toast.makeText(mainActivity, LangResManager.getMessage(MsgId.NoTStore), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Same target choice and failure handling as actionUpdate.
	 */
	boolean actionReview() {
		Uri targetUri;
		if (currentDialogInfo.dialogLanding == null || !currentDialogInfo.dialogLanding.contains("://"))
			targetUri = Uri.parse("market://details?id=" + mainActivity.getPackageName());
		else
			targetUri = Uri.parse(currentDialogInfo.dialogLanding);

		Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			mainActivity.startActivity(intent);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (currentDialogInfo.dialogLanding != null && currentDialogInfo.dialogLanding.startsWith("tstore://"))
				Toast.makeText(mainActivity, LangResManager.getMessage(MsgId.NoTStore), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Opens the landing URI as given, with no fallback and no toast on failure.
	 */
	boolean actionWebLanding() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentDialogInfo.dialogLanding));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			mainActivity.startActivity(intent);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses the landing URI as given, with the same store-scheme toast on failure as the update
	 * action.
	 */
	boolean actionDownload() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentDialogInfo.dialogLanding));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			mainActivity.startActivity(intent);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (currentDialogInfo.dialogLanding != null && currentDialogInfo.dialogLanding.startsWith("tstore://"))
				Toast.makeText(mainActivity, LangResManager.getMessage(MsgId.NoTStore), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		todayBlockCheck = isChecked;
	}

	/**
	 * Does nothing without a listener. The lookup uses getMethod, which finds only public methods,
	 * and is cached after it succeeds. A failed lookup stays null and is tried again on the next
	 * event. Errors from invoke are printed and never reach the caller.
	 */
	void fireEvent(int eventCode, Object eventData) {
		if (dialogListener == null)
			return ;

		if (eventFireMethod == null) {
			try {
				eventFireMethod = dialogListener.getClass().getMethod("handleDialogEvent", Integer.class, Object.class);
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
		}

		try {
			eventFireMethod.invoke(dialogListener, eventCode, eventData);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		closeDialog();
	}
}
