package com.bytedance.ttgame.main.internal;

/** Stand-in for the game SDK host's account state: the logged-in user's id, empty when logged out. */
public interface IGameSdkConfigService {
    String getUniqueId();
}
