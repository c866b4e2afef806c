/*
 * Checks that the application object Robolectric created has set up its shared pieces (image
 * loader initialised, the oss field set, the image and cache directories created) and that the
 * launch intent leads to the login screen. A phone number written to preferences before the screen
 * is built must then appear prefilled in the login screen's phone field, so the preference write
 * has to come before buildActivity.
 */
package com.veldavio.family;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldavio.common.helper.PreferenceManager;
import com.veldavio.family.ui.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J1: the launcher opens the login screen on an initialised FamilyApplication. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginScreenWithApplicationReady() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FamilyApplication);
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(FamilyApplication.oss);
        assertTrue(new File(FamilyApplication.IMAGE_DIR).isDirectory());
        assertTrue(new File(FamilyApplication.CACHE_DIR).isDirectory());

        // Written before the login screen exists: the field is checked right after setup with no
        // further steps, so the screen must read this value while it is being created.
        PreferenceManager.getInstance().putString("phone", "13800000001");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // Building from the launch intent itself, rather than a fresh one, checks the screen with
        // exactly what the launcher would hand it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        TextView phone = (TextView) login.findViewById(R.id.tvPhoneNumber);
        assertEquals("13800000001", phone.getText().toString());
        assertTrue(login.findViewById(R.id.tvLogin).isShown());
    }
}
