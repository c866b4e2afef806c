/*
 * Holds the server endpoints the app calls, each built by appending a versioned path to DOMAIN,
 * except the two share page addresses, which name their own hosts. Templates with %s slots are
 * meant for String.format, which fills the slots in the order they appear; for example
 * String.format(QUERY_ORG_LIST, 1, 20, childId) yields pageNo=1&pageSize=20&childId= followed by
 * the id. Constants without slots, such as USER_LOGIN or FINISH_TASK, are used as they stand. Some
 * templates share a path and differ only in their query: SEARCH_QUESTION adds keyword to the list
 * that QUERY_OTHER_QUESTION pages through, and QUERY_RED_FLOWER_LIST adds childId to the path of
 * QUERY_USER_INTEGRAL.
 */
package com.veldavio.family.constant;

/**
 * Every field is implicitly public static final, and DOMAIN and each value built from it are
 * compile-time constants, so their text is inlined into the classes that read them and changing
 * the host means recompiling those callers as well. Passing fewer arguments than a template has
 * slots makes String.format throw MissingFormatArgumentException, while extra arguments are
 * ignored; CHECK_CHILD_EXEIT, for instance, takes four, in the order schoolId, gradeId, classId,
 * childName. A %s slot inserts the value's text unchanged, so a keyword or child name holding
 * spaces, & or non-ASCII characters has to be URL-encoded first to stay a single query parameter.
 */
public interface RequestUrl {

	/**
	 * 服务器地址
	 */
	String DOMAIN = "https://api.example:21410";
	
	/**
	 * 版本更新请求URL
	 */
	String CHECK_UPDATE = DOMAIN + "/v1/common/versions/update";

	/**
	 * 检查是否已经注册URL
	 */
	String CHECK_USER = DOMAIN + "/v1/account/check?phoneNumber=%s";

	/**
	 * 获取短信验证码URL
	 */
	String SEND_VALIDATE_CODE = DOMAIN + "/v1/common/validatecode?phoneNumber=%s&validateType=%s";

	/**
	 *用户注册URL
	 */
	String REGIST_USER = DOMAIN + "/v1/account/register";

	/**
	 *用户登录URL
	 */
	String USER_LOGIN = DOMAIN + "/v1/account/login";

	/**
	 * 重设密码URL
	 */
	String REST_USER__PWD = DOMAIN + "/v1/account/resetpwd";

	/**
	 * 完善信息URL
	 */
	String COMPLETE_INFO = DOMAIN + "/v1/account/perfection";

	/**
	 * 上传图片URL
	 */
	String UPLOAD_IMAGE = DOMAIN + "/v1/common/upload";

	/**
	 * 上传图片URL
	 */
	String IMAGE_UPLOAD = DOMAIN + "/v1/common/upload";

	/**
	 *查询用户信息URL
	 */
	String QUERY_USER_PROFILE = DOMAIN + "/v2/account/profile";

	/**
	 * 修改用户信息URL
	 */
	String UPDATE_USER_PROFILE = DOMAIN + "/v1/account/edit";

	/**
	 *查询学校URL
	 */
	String QUERY_SCHOOL_LIST = DOMAIN + "/v1/common/school?cityCode=%s&keyword=%s";

	/**
	 * 提交反馈URL
	 */
	String COMMIT_FEEDBACK = DOMAIN + "/v1/account/feedback";

	/**
	 * 查询学校班级URL
	 */
	String QUERY_SCHOOL_CLASS = DOMAIN + "/v1/common/class?schoolCode=%s";
	
	/**
	 * 检查孩子是否存在URL
	 */
	String CHECK_CHILD_EXEIT = DOMAIN + "/v1/account/child/detect?schoolId=%s&gradeId=%s&classId=%s&childName=%s";
	
	/**
	 * 查询任务完成情况URL
	 */
	String QUERY_TASK_COUNT = DOMAIN + "/v1/task/count?childId=%s";
	
	/**
	 * 查询爱心任务列表URL
	 */
	String QUERY_LOVE_TASK_LIST = DOMAIN + "/v1/app/task/list?childId=%s";
	
	/**
	 * 完成任务URL
	 */
	String FINISH_TASK = DOMAIN + "/v1/app/task/status";
	
	/**
	 * 获取任务URL
	 */
	String GET_TASK = DOMAIN + "/v1/app/task";
	
	/**
	 * 提交作业情况URL
	 */
	String POST_HOMEWOEK_STATUS = DOMAIN + "/v3/app/homework/status";
	
	/**
	 * 查询学生作业URL
	 */
	String QUERY_STUDENT_HOSTWORK = DOMAIN + "/v3/app/homework?childId=%s&hwBeginDate=%s";
	
	/**
	 * 查询学生课堂表现URL
	 */
	String QUERY_STUDENT_BEHAVIOR = DOMAIN + "/v3/app/behavior?childId=%s";
	
	/**
	 * 查询学生课堂每日表现URL
	 */
	String QUERY_STUDENT_BEHAVIOR_BY_TIME = DOMAIN + "/v1/app/behavior/everyday?month=%s";
	
	/**
	 * 查询班级动态URL
	 */
	String QUERY_CLASS_CIRCLE = DOMAIN + "/v1/app/discover?childId=%s";
	
	/**
	 * 提交周任务点赞URL
	 */
	String POST_CLASS_FAVOR = DOMAIN + "/v1/app/discover/week/favor";
	
	/**
	 * 提交周任务评论URL
	 */
	String POST_CLASS_COMMENT = DOMAIN + "/v1/app/discover/week/comment";
	
	/**
	 * 查询本周任务列表URL
	 */
	String QUERY_WEEK_TASK_LIST = DOMAIN + "/v1/app/week/task/list?childId=%s";
	
	/**
	 * 完成周小任务URL
	 */
	String FINISH_WEEK_TASK = DOMAIN + "/v1/app/week/task/log";
	
	/**
	 * 查看周总结URL
	 */
	String QUERY_CLASS_WEEK_TASK_DETAIL = DOMAIN + "/v1/app/discover/week/finish?childId=%s";
	
	/**
	 * 查询成长相册URL
	 */
	String QUERY_GROW_ALBUM_LIST = DOMAIN + "/v1/app/discover/album?childId=%s";
	
	/**
	 * 提交社团申请URL
	 */
	String POST_ORG_APPLY = DOMAIN + "/v1/app/discover/club/apply";
	
	/**
	 * 查询社团URL
	 */
	String QUERY_ORG_LIST = DOMAIN + "/v1/app/discover/club/list?pageNo=%s&pageSize=%s&childId=%s";
	
	/**
	 * 查询社团动态URL
	 */
	String QUERY_ORG_PICTURE_LIST = DOMAIN + "/v1/app/discover/club/moment?clubId=%s";
	
	/**
	 * 查询联系人URL
	 */
	String QUERY_CONTACTS = DOMAIN + "/v1/app/discover/class/phonebook?childId=%s";
	
	/**
	 * 查询座位URL
	 */
	String QUERY_SEAT_LIST = DOMAIN + "/v1/app/discover/seat?childId=%s";
	
	/**
	 * 查询公告URL
	 */
	String QUERY_ANNOUNCE_LIST = DOMAIN + "/v1/account/announcement?childId=%s";
	
	/**
	 * 上传相册照片URL
	 */
	String POST_GLOW_PICTURE = DOMAIN + "/v1/app/discover/album/upload";
	
	/**
	 * 删除相册照片URL
	 */
	String DELTE_GLOW_PICTURE = DOMAIN + "/v1/app/discover/album/delete?photoId=%s";
	
	/**
	 * 查询学校信息URL
	 */
	String QUERY_MY_SCHOOL = DOMAIN + "/v1/school/info?schoolId=%s";
	
	/**
	 * 查询小红花排行榜URL
	 */
	String QUERY_RED_FLOWER_LIST = DOMAIN + "/v1/app/discover/score/rank?childId=%s";
	
	/**
	 * 查询用户积分信息URL
	 */
	String QUERY_USER_INTEGRAL = DOMAIN + "/v1/app/discover/score/rank";
	
	/**
	 * 提交分享状态URL
	 */
	String POST_SHARE = DOMAIN + "/v1/app/share/status";
	
	/**
	 * 查询活动列表URL
	 */
	String QUERY_ACTIVITY_LIST = DOMAIN + "/debug/v2/app/activity/list";
	
	/**
	 * 分享周任务URL
	 */
	String SHARE_URL = "http://api.example:21430/share/weekTask.html?id=%s";
	
	/**
	 * 查询今日任务详情URL
	 */
	String QUERY_TODAY_TASK_DETAIL = DOMAIN + "/v1/app/discover/today/task?today=%s&childId=%s";
	
	/**
	 * 查询活动列表URL
	 */
	String QUERY_EVENT_LIST = DOMAIN + "/v1/app/event/list?childId=%s";

	/**
	 * 查询活动详情URL
	 */
	String QUERY_EVENT_DETAIL = DOMAIN + "/v1/app/event/detail?eventId=%s";

	/**
	 * 发布问题URL
	 */
	String POST_QUESTION = DOMAIN + "/v1/qa/question/post";

	/**
	 * 点赞URL
	 */
	String POST_LIKE = DOMAIN + "/v1/qa/approve";

	/**
	 * 收藏URL
	 */
	String POST_COLLECT = DOMAIN + "/v1/qa/favor";

	/**
	 * 搜索问题URL
	 */
	String SEARCH_QUESTION = DOMAIN + "/v1/qa/question/list?pageNo=%s&pageSize=%s&keyword=%s";

	/**
	 *查询我的问题URL
	 */
	String QUERY_MY_QUESTION = DOMAIN + "/v1/qa/question/mine?pageNo=%s&pageSize=%s";

	/**
	 * 查询其他问题URL
	 */
	String QUERY_OTHER_QUESTION = DOMAIN + "/v1/qa/question/list?pageNo=%s&pageSize=%s";

	/**
	 * 查询我的收藏URL
	 */
	String QUERY_MY_COLLECT = DOMAIN + "/v1/qa/favor/mine?pageNo=%s&pageSize=%s";

	/**
	 * 查询评论URL
	 */
	String QUERY_COMMENT = DOMAIN + "/v1/qa/discuss/list?questionId=%s&pageNo=%s&pageSize=%s";

	/**
	 * 发布评论
	 */
	String POST_COMMENT = DOMAIN + "/v1/qa/discuss";

	/**
	 * 分享问题
	 */
	String SHARE_QUESTION = "http://share.example/family/share/qa_share.html?questionId=%s";
}
