/*
 * Keeps the sub-module context in a shared companion field when the module starts. It then hands
 * the app context and SDK config to the registered media upload service, which is cast to
 * MediaUploadService.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.spi.SubModuleContext
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService

class Lifecycle : ModuleLifecycle {

    override fun onInit(subModuleContext: SubModuleContext) {
        moduleContext = subModuleContext
        (ModuleManager.getService(IMediaUploadService::class.java) as MediaUploadService).run{
            onInit(subModuleContext.appContext, subModuleContext.sdkConfig)
        }
    }

    companion object {
        /**
         * Set by onInit and null before it runs, so readers that run earlier see null.
         */
        @JvmField var moduleContext:SubModuleContext? = null
    }
}
