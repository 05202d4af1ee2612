package com.bytedance.ttgame.framework.module.spi

/** Stand-in for the game SDK host's module start-up hook. */
interface ModuleLifecycle {
    fun onInit(subModuleContext: SubModuleContext)
}
