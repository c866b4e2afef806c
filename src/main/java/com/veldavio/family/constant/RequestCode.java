/*
 * Request codes that match each started activity with the result it returns.
 */
package com.veldavio.family.constant;

public interface RequestCode {
	int PHOTO_UPLOAD = 10000;
	int LOCAL_UPLOAD = 10001;
	int IMAGE_CUT = 10002;
	int FINISH_WEEK_TASK = 10003;
	int VIEW_WEEK_TASK_DETAIL = 10004;
	int ANSWER_FOR_RESULT = 10005;
}
