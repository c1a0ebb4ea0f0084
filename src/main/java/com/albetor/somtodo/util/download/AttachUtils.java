/*
 * Resolves where downloaded ad images live in the app's private files directory and lists them.
 * The ad root has four subfolders named by the suffixes S, M, L and C. getAdLFileList filters the
 * L folder by the "<name>_premium" preference that DownloadFile writes for each file, so that
 * folder must be filled through DownloadFile for the flags to exist. getFileList is a plain
 * create-if-missing directory listing.
 */
package com.albetor.somtodo.util.download;

import android.content.Context;

import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class AttachUtils {

	public static final String FAQ_ICON_PATH = "/data/data/com.albetor.somtodo/files/.faq_icon";

	public static final String AD_FILE_PATH = "/data/data/com.albetor.somtodo/files/ad/";
	public static final String AD_FILE_PATH_S = AD_FILE_PATH + "S";
	public static final String AD_FILE_PATH_M = AD_FILE_PATH + "M";
	public static final String AD_FILE_PATH_L = AD_FILE_PATH + "L";
	public static final String AD_FILE_PATH_C = AD_FILE_PATH + "C";

	/**
	 * Ensures the L folder exists, then splits its files by their stored premium flag. A missing
	 * flag reads as false and lands in the non-premium list. Premium members get only
	 * premium-flagged files and everyone else gets only the rest. Returns null when listFiles
	 * fails.
	 */
	public static File[] getAdLFileList(Context context) {
		File path = new File(AD_FILE_PATH_L);
		if(!path.exists()) {
			path.mkdirs();
		}
		ArrayList<File> list = new ArrayList<File>();
		ArrayList<File> pList = new ArrayList<File>();
		ArrayList<File> nList = new ArrayList<File>();

		File[] files;
		files = path.listFiles();

		if(files == null) {
			return null;
		}

		SomLog.d("getADLFileList length " + files.length);

		boolean isPremium = Utils.isPremiumMember(context);

		for(int i = 0 ; i < files.length;i++) {
			final String advertiser = PrefUtils.getString(context, files[i].getName() + "_advertiser");
			final boolean isPAd = PrefUtils.getBoolean(context, files[i].getName() + "_premium");
			SomLog.d("getADLFileList " + advertiser + " / " + isPAd);
			if(isPAd) {
				pList.add(files[i]);
			} else {
				nList.add(files[i]);
			}
		}

		if(isPremium) {
			// list is always empty, so the inner call yields a zero-length array and toArray
			// allocates a new array sized to the chosen list.
			return pList.toArray(list.toArray(new File[0]));
		} else {
			return nList.toArray(list.toArray(new File[0]));
		}
	}

	/**
	 * Creates the directory when absent, so a missing folder normally yields an empty array rather
	 * than null.
	 */
	public static File[] getFileList(String path) {
		File rootFilePath = new File(path);
		if (!rootFilePath.exists()) {
			rootFilePath.mkdirs();
		}
		return rootFilePath.listFiles();
	}
}
