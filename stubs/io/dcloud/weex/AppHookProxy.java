// Stand-in for the uni-app runtime's type of this name (the host program, which no registry serves):
// a plug-in's hooks class, which the host calls once as the app starts.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
