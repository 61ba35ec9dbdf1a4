package net.jallanor.anysupport.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 앱 Application: 어디서나 Context 를 얻기 위한 static instance 를 두고, 앱 화면이 보이는지(resumed 상태인
 * Activity 수)를 센다.
 */
public class AnySupportApplication extends Application {
    private static AnySupportApplication instance;
    private int resumedActivities = 0;

    public static AnySupportApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivities > 0) {
                    resumedActivities--;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** 앱의 Activity 가 하나라도 화면에 떠 있는지 (resumed) */
    public boolean isAnyActivityResumed() {
        return resumedActivities > 0;
    }
}
