/*
 * Lists expired DRM-protected files and lets the user renew or delete each one. onCreate takes the
 * shared list DrmService.gsitemList by reference, binds it through a DrmListItemAdapter and hands
 * mHandler to DrmListItemView, whose row clicks come back as messages keyed by file path. A row
 * tap removes the entry and opens the rights issuer page in the browser or, when there is no
 * issuer URL, DrmNoURLDialogActivity. The delete button removes the entry, the file and its media
 * store row. Each change is reported to DrmService by intent, and onStop tells the service the
 * list has been left.
 */
package com.motorola.android.omadrm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DrmExpireListActivity extends Activity implements View.OnCreateContextMenuListener {
	private final String TAG = "DrmExpireListActivity";
	private int mSelectedPosition = 0;
    ListView mlistView;
    private TextView expireMessage = null;
    /**
     * Same object as DrmService.gsitemList, since getItemList returns that reference, so every
     * removal here also changes the service's list.
     */
    private List<DrmListItem> itemList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.v(TAG, " onCreate ");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.listview_expired_item);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon_drm);

        // The view is built only to install mHandler; DrmListItemView keeps the handler in a
        // static field, so all DrmListItemView rows share it and their clicks reach this
        // activity's handler.
        DrmListItemView itemview = new DrmListItemView(this);
        itemview.setHandler(mHandler);

        // The title from the extras stays only when the list is missing; otherwise it is replaced
        // below by the single or plural label.
        Bundle extras = getIntent().getExtras();
		String title = extras.getString("title");
		if (title != null) {
			setTitle(title);
		} else {
			setTitle("Expired Files");
		}
        
        expireMessage = (TextView)findViewById(R.id.drmRcvRoListText);
        String msg = getString(R.string.txt_lic_expired_listview);
        expireMessage.setText(msg);
        expireMessage.setTextSize(20);
        mlistView = (ListView)findViewById(R.id.drmplayList);
        mlistView.setOnCreateContextMenuListener(this);
        mlistView.setOnItemClickListener(listener);
        
        // getItemList ignores its argument; a null list closes the activity at once and nothing is
        // bound.
        itemList = getItemList("Expired Files");
        if (itemList == null) {
        	finish();
        } else {
        	if (itemList.size() == 1) {
        		setTitle(getString(R.string.DRM_RIGHTS_OBJECT_LIST_TYPE_LABEL_SINGLE));
        	} else {
        		setTitle(getString(R.string.DRM_RIGHTS_OBJECT_LIST_TYPE_LABEL_MULTI));
        	}
        	updateListView();
        }

    }
    
	/**
	 * Builds a new adapter over the current list each time, so it must run after every change to
	 * itemList; the selection returns to the first row.
	 */
	private void updateListView() {
		DrmListItemAdapter itla = new DrmListItemAdapter(this);
		itla.setListItems(itemList);
		mlistView.setAdapter(itla);
		mlistView.setSelection(0);
	}
	
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d(TAG, "OnDestroy");
    }
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
	}
	/**
	 * Runs whenever the activity leaves the screen, for example when a row opens the browser or
	 * the dialog, and each time sends DRM_LISTVIEW_EXIT to DrmService.
	 */
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");

		Intent intent = new Intent();
		intent.setClass(this, DrmService.class);
		intent.setAction("com.motorola.android.intent.action.DRM_LISTVIEW_EXIT");
		startService(intent);
	}

    private List<DrmListItem> getItemList(String listName) {
        return DrmService.gsitemList;
    }
    
    protected void onResume() {
    	super.onResume();
    }


	public final Handler mHandler = new Handler() {
		private String TAG = "Drm handler";

		// Rows are found by full path rather than by index, because removals shift the indexes;
		// a path no longer in the list, as on a second quick press, is ignored.
		// The case values match CombineView.COMBINE_VIEW_PRESSED and DELETE_BUTTON_PRESSED.
		public void handleMessage(Message msg) {
			int position = -1;
			String fullpath = msg.getData().getString("fullpath");

			for (int i = 0; i < itemList.size(); i++) {
				if (itemList.get(i).getFullPath().equals(fullpath)) {
					position = i;
					break;
				}
			}	
			if (position == -1) {
				return;
			}
			switch (msg.what) {
				case 1: // combine view pressed
					Log.d(TAG, "COMBINE_VIEW_PRESSED");
					// Passes a null parent and view; the listener uses only the position.
					listener.onItemClick(null, null, position, 0);
					break;
				case 2: // delete button pressed
					Log.d(TAG, "DELETE_BUTTON_PRESSED");
					deleteSelectedFile(position);
					break;
				default:
					break;
			}
		}
	};
    
    

    private void deleteSelectedFile(int location) {
		try {
			Log.d(TAG, itemList.size() + " items left, goting to remove " + location);
			// The path is read before removal, since the item leaves the list on the next line.
			String fullpath = new String(itemList.get(location).getFullPath());
			DrmListItem item = itemList.remove(location);
			Log.d(TAG, itemList.size() + " items left.");
			// The list and screen are updated first, then the service, the file and last the media
			// store row; an exception at any step is logged and the later steps are skipped.
			updateListView();
			notifyServiceDeleteFileItem(fullpath);
			Log.d(TAG, "remove " + fullpath);
			DrmService.removeFile(fullpath);
			// Uses the ID and type set by DrmListItem.createItem; a video type targets the video
			// table, and anything else targets the audio table.
			DrmMetaDataRetriever.deleteMetaData(this.getContentResolver(), item.getID(), item.getType());
		} catch (Exception e) {
			Log.e(TAG, "Exception to delete item", e);
		}
    }
    
    private void notifyServiceDeleteFileItem(String s) {
		Intent intent = new Intent();
		intent.setClass(this, DrmService.class);
		// The service receives the file path as the intent's data URI.
		intent.setData(Uri.parse(s));
		Log.d(TAG, "set action");
		intent.setAction("com.motorola.android.intent.action.DRM_LISTVIEW_REMOVE_ITEM");
		Log.d(TAG, "startservice");
		startService(intent);
    }
    
    /**
     * Removes the clicked item from the list and opens the rights issuer page,
     * or asks to delete the file when it has no issuer URL.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		// The entry is taken out of the list before anything else, so it disappears even when the
		// path is null or opening the page fails; DrmService is told of the removal only after an
		// activity was started.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String fullPath = null;
			try {

				mSelectedPosition = position;
				DrmListItem item = itemList.get(mSelectedPosition);
		    	itemList.remove(mSelectedPosition);
				updateListView();

				fullPath = item.getFullPath();
				if (fullPath == null) {
					Log.e(TAG, "can't get file name");
					return;
				}


				// A non-null issuer URL is opened in the stock browser in a new task; otherwise
				// DrmNoURLDialogActivity asks whether to delete the file and receives the path as
				// drmFilePath.
				String issueUri = DrmService.getIssuerUrl(fullPath);
				Log.d(TAG, "issueUri is " + issueUri);
				if (issueUri != null) {

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(issueUri));
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);
				} else {

					Intent intent = new Intent(DrmExpireListActivity.this, DrmNoURLDialogActivity.class);

			    	intent.putExtra("drmFilePath", fullPath);

					startActivity(intent);
				}

				notifyServiceDeleteFileItem(item.getFullPath()); 
			}catch (Exception e) {
				Log.e(TAG, "Exception to process license", e);
			}

		} 

    };
}
