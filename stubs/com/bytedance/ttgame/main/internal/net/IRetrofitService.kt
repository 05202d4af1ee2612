package com.bytedance.ttgame.main.internal.net

/** Stand-in for the game SDK host's network service. */
interface IRetrofitService {
    fun createNewRetrofit(baseUrl: String): IRetrofit
}

/** Stand-in for the game SDK host's network client: builds an API interface's calls. */
interface IRetrofit {
    fun <T> create(service: Class<T>): T
}
