package com.bytedance.ttgame.framework.module.spi

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

/** Stand-in for what the game SDK host hands each module at start-up. */
class SubModuleContext(val appContext: Context, val sdkConfig: SdkConfig)
