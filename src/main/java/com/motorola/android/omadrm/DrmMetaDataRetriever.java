/*
 * Finds the media store record of a file by its exact path and exposes its ID, title, artist and
 * type. retrieverMetaData queries the external video table first and tries the audio table only
 * when that finds nothing. An audio row counts as a ringtone when IS_RINGTONE is nonzero. The
 * getters are read after that call and stay null when neither table matches. The static
 * deleteMetaData removes a record given the ID and type read here.
 */
package com.motorola.android.omadrm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class DrmMetaDataRetriever {

	ContentResolver mContent;
	private String mFilePath;
	private String mArtist;
	private String mTitle;
	private String mID;
	private ITEMTYPE mType;

	/**
	 * Only stores the resolver and the path; no query runs until retrieverMetaData is called.
	 */
	DrmMetaDataRetriever(Context ctx, String path) {
		mContent = ctx.getContentResolver();
		mFilePath = path;
	}

	/**
	 * Returns true when either table matched; a false result sets no field, so callers fall back
	 * to their own defaults.
	 */
	public boolean retrieverMetaData() {
		boolean ret;


		ret = retrieverVideoMetaData();
		if (ret == false) {
			Log.d("DrmMetaDataRetriever", "The file is not video");
			ret = retrieverAudioMetaData();
			if (ret == false) {
				Log.e("DrmMetaDataRetriever", "can't retrieve metadata");
			}
		}

		return ret;
	}

	private boolean retrieverAudioMetaData() {
		boolean isfound = false;
		Cursor cur;
        final String ID = MediaStore.Audio.Media._ID;
        final String TITLE = MediaStore.Audio.Media.TITLE;
        final String ARTIST = MediaStore.Audio.Media.ARTIST;
	    final String DATA = MediaStore.Audio.Media.DATA;
		final String IS_RINGTONE = MediaStore.Audio.Media.IS_RINGTONE;
	    Uri URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;	
        String[] column = new String[] {ID, TITLE, ARTIST, IS_RINGTONE};
		// The path is passed as a bound argument and must equal the DATA column exactly; only the
		// first matching row is read.
		String where = DATA + "=?";
		
		cur = mContent.query(URI, column, where, new String[] {mFilePath}, null);
		int indexID;
		int indextitle;
		int indexartist;

        if (cur != null && cur.moveToFirst()) {
			indexID = cur.getColumnIndexOrThrow(ID);
			Log.v("DrmMetaDataRetriever", "index of ID: " + indexID);
			setMID(cur.getString(indexID));

			indextitle = cur.getColumnIndexOrThrow(TITLE);
			Log.v("DrmMetaDataRetriever", "index of TITLE: " + indextitle);
			setMTitle(cur.getString(indextitle));

			indexartist = cur.getColumnIndexOrThrow(ARTIST);
			Log.v("DrmMetaDataRetriever", "index of ARTIST: " + indexartist);

			setMArtist(cur.getString(indexartist));

			int indexisringtone = cur.getColumnIndexOrThrow(IS_RINGTONE);
			Log.v("DrmMetaDataRetriever", "index of IS_RINGTONE: " + indexisringtone);
			
			// IS_RINGTONE is read as an int: 0 means plain audio, and any other value means
			// ringtone.
			if (cur.getInt(indexisringtone) == 0) {
				Log.d("DrmMetaDataRetriever", "The file is audio");
				setMType(ITEMTYPE.audio);
			} else {
				Log.d("DrmMetaDataRetriever", "The file is ringtone");
				setMType(ITEMTYPE.ringtone);
			}
			
			isfound = true;
        }

		// The cursor is closed whether or not a row was found.
		if (cur != null) {
			Log.d("DrmMetaDataRetriever", "close cur");
			cur.close();
		}

		return isfound;
	}

	private boolean retrieverVideoMetaData() {
		boolean isfound = false;
		Cursor cur;
        final String ID = MediaStore.Video.Media._ID;
        final String TITLE = MediaStore.Video.Media.TITLE;
        final String ARTIST = MediaStore.Video.Media.ARTIST;
		final String DATA = MediaStore.Video.Media.DATA;
	    Uri URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;	
        String[] column = new String[] {ID, TITLE, ARTIST};
		String where = DATA + "=?";

		cur = mContent.query(URI, column, where, new String[] {mFilePath}, null);
		int indexID;
		int indextitle;
		int indexartist;

        if (cur != null && cur.moveToFirst()) {

			indexID = cur.getColumnIndexOrThrow(ID);
			Log.v("DrmMetaDataRetriever", "index of ID: " + indexID);
			setMID(cur.getString(indexID));
			indextitle = cur.getColumnIndexOrThrow(TITLE);
			Log.v("DrmMetaDataRetriever", "index of TITLE: " + indextitle);
			setMTitle(cur.getString(indextitle));
			indexartist = cur.getColumnIndexOrThrow(ARTIST);
			Log.v("DrmMetaDataRetriever", "index of ARTIST: " + indexartist);
			setMArtist(cur.getString(indexartist));

			Log.d("DrmMetaDataRetriever", "The file is video");
			setMType(ITEMTYPE.video);
			
			isfound = true;
        }

		if (cur != null) {
			Log.d("DrmMetaDataRetriever", "close cur");
			cur.close();
		}


		return isfound;
	}

	/**
	 * Picks the video table only for ITEMTYPE.video; audio, ringtone and a null type all go to the
	 * audio table. The selection is built by concatenation with no bound arguments, so id "42"
	 * gives "_id=42". The count of deleted rows is only logged.
	 */
	public static void deleteMetaData(ContentResolver cr, String id, ITEMTYPE type) {
		String ID = null;
		Uri URI = null;
        ID = MediaStore.Audio.Media._ID;
		StringBuilder where = null;

		if (type == ITEMTYPE.video) {
			ID = MediaStore.Video.Media._ID;
	    	URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			ID = MediaStore.Audio.Media._ID;
	    	URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		where = new StringBuilder();
		where.append(ID);
		where.append("=");
		where.append(id);

		Log.d("DrmMetaDataRetriever", "delete from " + URI + " where " + where);
		int retdel = cr.delete(URI, where.toString(), null);
		Log.d("DrmMetaDataRetriever", "delete " + retdel + " lines.");
	}

	private void setMArtist(String mArtist) {
		Log.d("DrmMetaDataRetriever", "Artist " + mArtist);
		this.mArtist = mArtist;
	}

	public String getMArtist() {
		return mArtist;
	}

	private void setMTitle(String mTitle) {
		Log.d("DrmMetaDataRetriever", "Title " + mTitle);
		this.mTitle = mTitle;
	}

	public String getMTitle() {
		return mTitle;
	}

	private void setMType(ITEMTYPE mType) {
		this.mType = mType;
	}

	public ITEMTYPE getMType() {
		return mType;
	}

	private void setMID(String mID) {
		Log.d("DrmMetaDataRetriever", "ID is " + mID);
		this.mID = mID;
	}

	public String getMID() {
		return mID;
	}
}
