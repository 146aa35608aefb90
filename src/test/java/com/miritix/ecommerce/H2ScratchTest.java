package com.miritix.ecommerce;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/* TEMPORARY scratch check of helper 2 (resources); deleted after use */
@RunWith(AppTestRunner.class)
@Config(qualifiers = AppTestRunner.QUALIFIERS)
public class H2ScratchTest {
    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = findText(((ViewGroup) v).getChildAt(i), text); if (r != null) return r; }
        return null;
    }
    static void shot(Activity a, String name) throws Exception {
        AppHost.idleFor(3000);
        AppHost.screenshot(a, new File("/tmp/h2/" + name + ".png"));
        System.out.println("H2 " + name + " " + a.getClass().getName() + " -> " + AppHost.visibleTexts(a.getWindow().getDecorView()).replace('\n', '|'));
    }
    static Activity open(String cls) throws Exception {
        return AppHost.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.miritix.ecommerce.activities." + cls));
    }
    @Test
    public void walk() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        com.miritix.ecommerce.services.socket.Socket socket = Robolectric.buildService(com.miritix.ecommerce.services.socket.Socket.class).get();
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.miritix.ecommerce.services.socket.Socket.class), socket.onBind(new Intent()));
        Activity screen = AppHost.start(new Intent().setClass(app, com.miritix.ecommerce.activities.Pre.class));
        Activity next;
        while ((next = AppHost.followNextActivity(15000)) != null) { screen = next; }
        shot(screen, "front");
        String[] steps = System.getProperty("h2.steps", "").split(",");
        for (String step : steps) {
            if (step.isEmpty()) continue;
            try {
                Activity a;
                if (step.contains(">")) {
                    String[] p = step.split(">");
                    Activity from = p[0].equals("front") ? screen : open(p[0]);
                    AppHost.idleFor(2500);
                    View v = p[1].startsWith("#") ? from.findViewById(app.getResources().getIdentifier(p[1].substring(1), "id", app.getPackageName()))
                            : findText(from.getWindow().getDecorView(), p[1]);
                    while (v != null && !v.isClickable()) v = (View) v.getParent();
                    v.performClick();
                    a = AppHost.followNextActivity(8000);
                } else if (step.equals("isearch")) {
                    a = AppHost.start(new Intent().setClassName(app, "com.miritix.ecommerce.activities.main.defaults.item.Search")
                            .putExtra("sort", "").putExtra("category", "[]").putExtra("brand", "[]").putExtra("price_min", "0").putExtra("price_max", "0").putExtra("search", ""));
                } else a = open(step);
                shot(a, step.replaceAll("[^A-Za-z]", "_"));
            } catch (Throwable t) {
                Throwable c = t; while (c.getCause() != null) c = c.getCause();
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement e : c.getStackTrace()) if (e.getClassName().startsWith("com.miritix")) { sb.append(" @").append(e); if (sb.length() > 500) break; }
                System.out.println("H2 FAIL " + step + ": " + c + sb);
            }
        }
    }
}
