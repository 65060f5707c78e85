package com.sollatec.app.HW_BTAUDIO;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The type of list depends on naviMode, so callers must check naviMode before casting list or
 * selection_list.
 */
public class FileListInfo {

	int     total;
	Object  list;
	Object  selection_list;
	int     signature;
	FileList.ListNaviMode naviMode;
	
	/**
	 * FILE_NAVI_MODE gives an ArrayList plus a selection list. FULL_NAVI_MODE gives a
	 * String-keyed HashMap and no selection list. Any other mode leaves both null.
	 */
	public FileListInfo(int num, FileList.ListNaviMode theNaviMode) {
		total = num;
		if (theNaviMode == FileList.ListNaviMode.FILE_NAVI_MODE) {
			list = new ArrayList<String>();
			selection_list = new ArrayList<String>();
		} else if (theNaviMode == FileList.ListNaviMode.FULL_NAVI_MODE) {
			list = new HashMap<String, Object>();
			selection_list = null;
		} else {
			list = null;
			selection_list = null;
		}
		signature = 0;
		naviMode = theNaviMode;
	}
}
