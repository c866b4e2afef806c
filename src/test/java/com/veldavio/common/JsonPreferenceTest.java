package com.veldavio.common;

import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.common.utils.JsonUtils;
import com.veldavio.family.bean.Activity;
import com.veldavio.family.bean.Announce;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Server JSON to beans and back, and what the preferences keep (login state, announcements). */
@RunWith(RobolectricTestRunner.class)
public class JsonPreferenceTest {

    @Before
    public void setUp() {
        PreferenceManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void json2objSkipsUnknownKeysAndGivesNullForBadText() {
        Activity activity = JsonUtils.json2obj(
                "{\"poster\":\"p.png\",\"linkUrl\":\"http://x\",\"extra\":{\"a\":1}}", Activity.class);
        assertEquals("p.png", activity.getPoster());
        assertEquals("http://x", activity.getLinkUrl());
        assertNull(JsonUtils.json2obj("null", Activity.class));
        assertNull(JsonUtils.json2obj("", Activity.class));
        assertNull(JsonUtils.json2obj("<html>", Activity.class));
    }

    @Test
    public void json2listGivesAChangeableListAndNullForNull() {
        List<Announce> list = JsonUtils.json2list(
                "[{\"announceId\":1,\"message\":\"a\",\"unknown\":true},{\"announceId\":2}]", Announce.class);
        assertEquals(2, list.size());
        assertEquals("a", list.get(0).getMessage());
        list.remove(0);
        list.add(new Announce());
        assertEquals(2, list.get(0).getAnnounceId());
        assertTrue(JsonUtils.json2list("[]", Announce.class).isEmpty());
        assertNull(JsonUtils.json2list("null", Announce.class));
    }

    @Test
    public void objectRoundTripThroughPreferences() {
        Activity activity = new Activity();
        activity.setPoster("p.png");
        activity.setActivity("运动会");
        PreferenceManager.getInstance().put("activity", activity);

        Activity read = PreferenceManager.getInstance().get("activity", Activity.class);
        assertEquals("p.png", read.getPoster());
        assertEquals("运动会", read.getActivity());
        PreferenceManager.getInstance().remove("activity");
        assertNull(PreferenceManager.getInstance().get("activity", Activity.class));
    }

    @Test
    public void announceListRoundTripKeepsReadState() {
        PreferenceManager prefs = PreferenceManager.getInstance();
        List<Announce> list = prefs.getList("7announceList", Announce.class);
        assertTrue(list.isEmpty());
        Announce read = new Announce();
        read.setAnnounceId(1);
        read.setReaded(true);
        Announce unread = new Announce();
        unread.setAnnounceId(2);
        list.add(read);
        list.add(unread);
        prefs.putString("7announceList", JsonUtils.obj2json(list));

        List<Announce> back = prefs.getList("7announceList", Announce.class);
        assertEquals(2, back.size());
        assertTrue(back.get(0).isReaded());
        assertFalse(back.get(1).isReaded());
        assertEquals(2, back.get(1).getAnnounceId());
        back.clear();
    }
}
