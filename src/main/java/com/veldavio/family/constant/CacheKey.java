/*
 * Names the string keys under which the app caches values such as the phone number, user profile,
 * access token, chosen child and first-time flags.
 */
package com.veldavio.family.constant;

public interface CacheKey {
	String PHONE = "phone";
	String USER_PROFILE = "userProfile";
	String ACCESS_TOKEN = "accessToken";
	String LAST_CHECK_VERSION_TIME = "last_check_version_time";
	String FIRST_INSTALLED = "firstInstalled";
	String IS_FROM_REGISTER = "isFromRegister";
	String CHILD = "child";
	String FIRST_TIME_FINISH_TASK = "firstTimeFinishTask";
	String FIRST_TIME_VIEW_TASK = "firstTimeViewTask";
	String ANNOUNCE_LIST = "announceList";
	String USER_REVIEW_INFO = "userReviewInfo";
}
