// Stand-in for React Native's root view: a plain view that names the component it runs, since no
// JavaScript engine runs here. Creating it starts the host's native modules, as a real root does.
package com.facebook.react;

import android.content.Context;
import android.widget.TextView;

public class ReactRootView extends TextView {
    private final String moduleName;
    private final boolean fabric;

    public ReactRootView(Context context, ReactNativeHost host, String moduleName, boolean fabric) {
        super(context);
        this.moduleName = moduleName;
        this.fabric = fabric;
        host.getReactApplicationContext();
        setText("React root: " + moduleName + " (fabric " + fabric + ")");
    }

    public String getJSModuleName() {
        return moduleName;
    }

    public boolean isFabric() {
        return fabric;
    }
}
