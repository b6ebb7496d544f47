/*
 * Holds what one row of the DRM file list shows: path, title, artist, media store ID, type and
 * icon. createItem fills it from DrmMetaDataRetriever and falls back to the path as title when no
 * media store record matches. Rows read the texts and the delete-button flag, and the list
 * activity reads the path, ID and type to find, delete and report items.
 */
package com.motorola.android.omadrm;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DrmListItem implements java.lang.Comparable<DrmListItem>{

	private String mFullPath = null;
	private String mTitle = null;
	private String mArtist = null;
	private String mAlbum = null;
    private String mID = null;
	private Drawable mIcon = null;
	private ITEMTYPE mtype;
	/**
	 * Never changed after this initializer, so getImageBtn always returns true and every row built
	 * from an item gets a delete button.
	 */
	private boolean mAppear = true;//true is appear, false is disappear
	private boolean mSelectable = true;

    public String getText1() {
        return mTitle;
    }
	
    public String getText2() {
        return mArtist;
    }
	/**
	 * mAlbum is never assigned, so this always returns null and CombineText never adds an album
	 * line.
	 */
	public String getText3() {
        return mAlbum;
    }
	public boolean getImageBtn() {
		return mAppear;
	}
	
	public void setIcon(Drawable i) {
		mIcon=i;
	}
	public Drawable getIcon() {
		return mIcon;
	}

	/**
	 * Every pair compares equal, so a stable sort keeps the list's existing order.
	 */
	public int compareTo(DrmListItem other) {
		return 0;
	}

	public void setFullPath(String mFullPath) {
		this.mFullPath = mFullPath;
	}

	public String getFullPath() {
		return mFullPath;
	}

	public void setArtist(String mArtist) {
		this.mArtist = mArtist;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public static DrmListItem createItem(String fullpath, Context ctx) {
		DrmListItem item = new DrmListItem();
		item.setFullPath(fullpath);

		DrmMetaDataRetriever metadata = new DrmMetaDataRetriever(ctx, fullpath);
		if (metadata.retrieverMetaData()) {
			item.setID(metadata.getMID());
			item.setArtist(metadata.getMArtist());
			item.setTitle(metadata.getMTitle());
			item.setType(metadata.getMType());
		} else {
			item.setTitle(fullpath);
		}
        // The audio icon is the default, kept when the lookup failed and the type is null; for
        // example, a path missing from the media store gets the path as its title and the audio
        // icon.
        Drawable currentIcon = ctx.getResources().getDrawable(R.drawable.icon_audio);
		item.setIcon(currentIcon);
		if (item.getType() == ITEMTYPE.audio) {
	        currentIcon = ctx.getResources().getDrawable(R.drawable.icon_audio);
			item.setIcon(currentIcon);
		} else if (item.getType() == ITEMTYPE.video) {
	        currentIcon = ctx.getResources().getDrawable(R.drawable.icon_video);
			item.setIcon(currentIcon);
		} else if (item.getType() == ITEMTYPE.ringtone) {
	        currentIcon = ctx.getResources().getDrawable(R.drawable.icon_ringtone);
			item.setIcon(currentIcon);
		}

		return item;
	}

	public void setType(ITEMTYPE type) {
		mtype = type;
	}
	
	public ITEMTYPE getType() {
		return mtype;
	}

	public void setID(String mID) {
		this.mID = mID;
	}

	public String getID() {
		return mID;
	}
}
