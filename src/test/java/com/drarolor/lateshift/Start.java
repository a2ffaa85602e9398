package com.drarolor.lateshift;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The start, as the host does it: MainActivity with a VIEW intent for -Dlink (the launcher intent when
// none is given) through create, start and resume, then pause, stop and destroy, with Robolectric's log
// on stdout. Not a test: mvn -q test -Dtest=Start -Dlink=lateshift://redeem/CODE
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume();
        shadowOf(getMainLooper()).idle();
        controller.pause().stop().destroy();
    }
}
