package br.com.brilanor.pml.stubs;

import android.app.Activity;
import android.app.IScreenCaptureObserver;

import java.lang.reflect.Field;

/**
 * Stand-in for the system's screen-capture notice: calls the observer that the activity's
 * registerScreenCaptureCallback registered, as the system does when the screen is captured.
 */
public final class ScreenCapture {
    private ScreenCapture() { }

    public static void notice(Activity activity) throws Exception {
        Object handler = field(Activity.class, "mScreenCaptureCallbackHandler").get(activity);
        if (handler == null) throw new IllegalStateException("No screen-capture callback registered");
        ((IScreenCaptureObserver) field(handler.getClass(), "mObserver").get(handler)).onScreenCaptured();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
