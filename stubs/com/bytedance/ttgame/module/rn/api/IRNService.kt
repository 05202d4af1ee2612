package com.bytedance.ttgame.module.rn.api

/** Stand-in for the game SDK host's RN module. */
interface IRNService {
    fun registerRNAPI(api: Any)
}

/** Stand-in for the game SDK host's RN module: keeps what is registered. */
class RNService : IRNService {
    val registered = mutableListOf<Any>()

    override fun registerRNAPI(api: Any) {
        registered.add(api)
    }
}
