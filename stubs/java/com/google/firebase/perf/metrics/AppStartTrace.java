// Stand-in for Firebase Performance's AppStartTrace, which no registry serves: the three static
// calls the activities make. It measures nothing.
package com.google.firebase.perf.metrics;

public class AppStartTrace {

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
