package com.tellanix.drop;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before the bridge loads, so the plugins are callable the
        // moment window.Capacitor exists.
        registerPlugin(ReminderAlarmPlugin.class);
        registerPlugin(DropKeysPlugin.class);
        // Must stay after the registerPlugin calls, because this call starts the bridge.
        super.onCreate(savedInstanceState);
    }
}
