package com.bytedance.ttgame.main.internal

/**
 * Stand-in for the game SDK host's account state: the user id is the setting gsdk.unique_id; set
 * it empty for a logged-out player.
 */
class GameSdkConfigService : IGameSdkConfigService {
    override fun getUniqueId(): String = System.getProperty("gsdk.unique_id", "player-1")
}
