package com.bytedance.retrofit2

import g.wrapper_net.RetrofitCallback

/** Stand-in for the game SDK host's network call: one request, run with enqueue. */
interface Call<T> {
    fun enqueue(callback: RetrofitCallback<T>)
}
