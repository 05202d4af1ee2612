package com.bytedance.ttgame.main.internal;

import android.content.Context;
import com.bytedance.ttgame.core.SdkConfig;
import java.util.Map;
import org.json.JSONObject;

/** Stand-in for the game SDK host's main service: app context, configuration and event logs. */
public interface IMainInternalService {
    Context getAppContext();

    SdkConfig getSdkConfig();

    void sendLog(String event, JSONObject params);

    void sendItfStatistics(String event, Map<String, Object> params);
}
