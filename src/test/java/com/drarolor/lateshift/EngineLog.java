package com.drarolor.lateshift;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// What the engine stand-in (stubs/native-activity.c) received, one "name(arguments)" line a call.
final class EngineLog {
    private EngineLog() {
    }

    static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NATIVEENGINE")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
