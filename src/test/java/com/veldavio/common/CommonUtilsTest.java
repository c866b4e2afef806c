package com.veldavio.common;

import com.veldavio.common.utils.CharacterParser;
import com.veldavio.common.utils.CommonUtils;
import com.veldavio.common.utils.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The account checks (phone number, password digest), the date texts and the contacts' letter. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void phoneNumberCheck() {
        assertTrue(CommonUtils.isPhoneNumber("13800138000"));
        assertFalse(CommonUtils.isPhoneNumber("1380013800"));
        assertFalse(CommonUtils.isPhoneNumber("23800138000"));
        assertFalse(CommonUtils.isPhoneNumber("1380013800a"));
    }

    @Test
    public void md5IsLowerCaseHex() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", CommonUtils.getMD5("123456"));
    }

    @Test
    public void serverDatesParseAndShowAsTimeAgo() {
        Date date = DateTimeUtils.toDate("2016-03-07 10:20:30");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        assertEquals(20, calendar.get(Calendar.MINUTE));
        assertEquals(DateTimeUtils.toDate("2016-03-07 00:00:00"), DateTimeUtils.toDate("2016-03-07"));
        assertNull(DateTimeUtils.toDate("yesterday"));

        DateTimeUtils utils = DateTimeUtils.getInstance();
        long t = date.getTime();
        assertEquals("刚刚", utils.getUpdateDateString(date, new Date(t + 30 * 1000L)));
        assertEquals("5分钟前", utils.getUpdateDateString(date, new Date(t + 5 * 60 * 1000L)));
        assertEquals("3小时前", utils.getUpdateDateString(date, new Date(t + 3 * 3600 * 1000L)));
        assertEquals("2天前", utils.getUpdateDateString(date, new Date(t + 2 * 86400 * 1000L)));
        assertEquals("2016-03-07", utils.getUpdateDateString(date, new Date(t + 40 * 86400 * 1000L)));
        assertEquals("", utils.getUpdateDateString(null, new Date()));
    }

    @Test
    public void homeworkDatesReformatAndToday() {
        assertEquals("03.07", DateTimeUtils.stringDateToStringData("yyyy-MM-dd", "MM.dd", "2016-03-07"));
        assertEquals("03月07日", DateTimeUtils.stringDateToStringData("yyyy-MM-dd", "MM月dd日", "2016-03-07"));
        assertEquals("", DateTimeUtils.stringDateToStringData("yyyy-MM-dd", "MM.dd", null));
        assertEquals("", DateTimeUtils.stringDateToStringData("yyyy-MM-dd", "MM.dd", "soon"));

        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        assertEquals(today, DateTimeUtils.getInstance().DateToString(new Date(), "yyyy-MM-dd"));
        assertTrue(DateTimeUtils.getInstance().isToday(today));
        assertFalse(DateTimeUtils.getInstance().isToday("2016-03-07"));
    }

    @Test
    public void pinyinStartsWithTheFirstLetter() {
        CharacterParser parser = CharacterParser.getInstance();
        assertEquals("zhangsan", parser.getSelling("张三"));
        assertEquals("lv", parser.getSelling("吕"));
        assertEquals("Tomli", parser.getSelling("Tom李"));
        assertEquals("1", parser.getSelling("1号").substring(0, 1));
    }
}
