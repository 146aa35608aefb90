package com.miritix.ecommerce;

import android.app.Activity;
import android.content.Intent;

import com.miritix.ecommerce.activities.Pre;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the app as a person would, with Robolectric as its host: `mvn -B test -Dtest=Start`
 * (see README). Launches Pre, follows every activity the app starts, runs what it schedules, then
 * prints the screen reached and saves a screenshot under target/.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Pre.class);
        Activity screen = AppHost.start(launch);
        Activity next;
        while ((next = AppHost.followNextActivity(15000)) != null) {
            screen = next;
            AppHost.runScheduledJobsAndServices();
        }
        AppHost.runScheduledJobsAndServices();
        AppHost.idleFor(8000);

        File png = new File("target/start.png");
        AppHost.screenshot(screen, png);
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.println(AppHost.visibleTexts(screen.getWindow().getDecorView()));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
