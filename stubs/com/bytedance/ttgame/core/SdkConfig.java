package com.bytedance.ttgame.core;

/** Stand-in for the game SDK host's configuration: the game's app id and the BOE (test) flag. */
public class SdkConfig {
    public String appId;
    public boolean mIsBoe;

    public SdkConfig(String appId, boolean isBoe) {
        this.appId = appId;
        this.mIsBoe = isBoe;
    }
}
