package com.dramevia.gps.sharedPrefs;

import static org.junit.Assert.assertEquals;

import com.dramevia.gps.Application;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {

    @Test
    public void cookiesReadBackAsPairsWithAPlaceholderBeforeLogin() {
        LoginSettings settings = new LoginSettings(Application.getApp());
        assertEquals(Collections.singletonMap("not_set", "not_set"), settings.getCookie_var());
        settings.putCookie_var("PHPSESSID=3f9a1c, lang=en");
        Map<String, String> expected = new HashMap<>();
        expected.put("PHPSESSID", "3f9a1c");
        expected.put("lang", "en");
        assertEquals(expected, settings.getCookie_var());
    }
}
