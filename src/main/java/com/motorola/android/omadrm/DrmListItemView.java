/*
 * Builds one list row in code: a CombineView holding the icon and a column of title, artist and
 * album texts, followed by an optional delete button. Clicks on either part are not handled here.
 * Each click becomes a Message whose what is COMBINE_VIEW_PRESSED or DELETE_BUTTON_PRESSED, with
 * the item's path under "fullpath", and it is sent to a handler that all rows share through a
 * static field. setHandler must be called before any row is clicked.
 */
package com.motorola.android.omadrm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrmListItemView extends LinearLayout {
	private final String TAG = "DrmListItemView";
	/**
	 * Static, so one setHandler call serves every row, and a later call replaces the handler for
	 * all of them.
	 */
	private static Handler mHandler;
	private ImageView mIcon;
	private TextView mText1;
	private TextView mText2;
	private TextView mText3;
	private DrmListItem mItem;
	private ImageButton mDeleteBtn;
	private CombineView combine;
	private CombineText combineTxt;
	
	/**
	 * Adds no child views, unlike the two-argument constructor.
	 */
	public DrmListItemView(Context context) {
		super(context);
	}

	public DrmListItemView(Context context, DrmListItem it) {
		super(context);
		LayoutParams combineLayout;
		LayoutParams deleteBtnLayout;
		
		setOrientation(HORIZONTAL);

		mItem = it;

		combine = new CombineView(context, mItem);
		combineLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		combineLayout.gravity = Gravity.CENTER_VERTICAL;
        // This listener catches exceptions, such as the one from a handler that was never set, and
        // only logs them.
        combine.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {				
				try {
					Log.d(TAG, "Click Item " + mItem.getFullPath());
					Message msg = Message.obtain();
					msg.what = CombineView.COMBINE_VIEW_PRESSED;
					Bundle data = new Bundle();
					data.putString("fullpath", mItem.getFullPath());
					msg.setData(data);

					mHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "Failed to process usr click.", e);
				}
			}
		});
		addView(combine, combineLayout);
		
		mDeleteBtn = new ImageButton(context);
		Drawable dlt = context.getResources().getDrawable(R.drawable.icon_menu_delete);
		mDeleteBtn.setImageDrawable(dlt);
		mDeleteBtn.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "Delete Item");
					Message msg = Message.obtain();
					msg.what = CombineView.DELETE_BUTTON_PRESSED;
					Bundle data = new Bundle();
					data.putString("fullpath", mItem.getFullPath());
					msg.setData(data);

					mHandler.sendMessage(msg);
				}
			}
		);
		// A fixed 55-pixel square, which fits in the 100 pixels CombineView leaves beside its
		// text.
		deleteBtnLayout = new LinearLayout.LayoutParams(55, 55);
		deleteBtnLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		// The button is always built but is added only when the item allows it.
		if (mItem.getImageBtn())
			addView(mDeleteBtn, deleteBtnLayout);
	}

	private int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display;
		display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();

		return screenWidth;
	}

	/**
	 * COMBINE_VIEW_PRESSED (1) and DELETE_BUTTON_PRESSED (2) are the message codes the list
	 * activity's handler switches on.
	 */
	private class CombineView extends LinearLayout {
		public static final int COMBINE_VIEW_PRESSED = 1;
		public static final int DELETE_BUTTON_PRESSED = 2;
		public CombineView(Context context, DrmListItem item) {
			super(context);

			LayoutParams iconLayout;
			LayoutParams combineLayout;

			setOrientation(HORIZONTAL);
			// The icon and text views are stored in the outer row's fields, so each row keeps
			// references to its own children.
			mIcon = new ImageView(context);
			mIcon.setImageDrawable(item.getIcon());
			mIcon.setPadding(0, 2, 5, 0);
			iconLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iconLayout.gravity = Gravity.CENTER_VERTICAL;
			iconLayout.height = 40;
			iconLayout.width = 40;

			addView(mIcon, iconLayout);
			combineTxt = new CombineText(context, item);

			int width = getScreenWidth(context);
			Log.d(TAG, "width is " + width);

			// Text width is the screen width minus 100 pixels; a 480-pixel-wide screen gives 380,
			// leaving 100 for the 40-pixel icon and the 55-pixel delete button.
			combineLayout = new LinearLayout.LayoutParams(width - 100, LayoutParams.WRAP_CONTENT);
			combineLayout.gravity = Gravity.CENTER_VERTICAL;
			addView(combineTxt, combineLayout);
		}
	}

	private class CombineText extends LinearLayout {
		public CombineText(Context context, DrmListItem item) {
			super(context);

			LayoutParams nameLayout;

			this.setOrientation(VERTICAL);
			mText1=new TextView(context);
			mText1.setText(item.getText1());
			mText1.setTextSize(20);
			nameLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nameLayout.gravity = Gravity.TOP;
			addView(mText1, nameLayout);

			// Artist and album lines are added only when present and reuse the title's layout
			// params; after a failed lookup only the title is shown, and it holds the path.
			if (item.getText2() != null) {
				mText2=new TextView(context);
				mText2.setText(item.getText2());
				mText2.setTextSize(10);
				addView(mText2, nameLayout);
			}
			if (item.getText3() != null) {
				mText3=new TextView(context);
				mText3.setText(item.getText3());
				mText3.setTextSize(10);
				addView(mText3, nameLayout);
			}
		}
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}
}
