package com.bytedance.ttgame.framework.module.spi

import android.app.Application
import com.bytedance.ttgame.main.internal.IMainInternalService
import java.util.ServiceLoader

/**
 * Stand-in for the game SDK host's module manager (the host can't be had here): one instance per
 * service interface, created from the META-INF/services declarations, and the host's start.
 */
object ModuleManager {

    lateinit var application: Application
        private set

    private val services = HashMap<Class<*>, Any>()

    /**
     * The host's start, as in a new process: fresh service instances, then onInit of each declared
     * ModuleLifecycle.
     */
    fun start(app: Application) {
        application = app
        synchronized(services) { services.clear() }
        val context = SubModuleContext(app, getService(IMainInternalService::class.java)!!.sdkConfig)
        ServiceLoader.load(ModuleLifecycle::class.java, ModuleLifecycle::class.java.classLoader)
            .forEach { it.onInit(context) }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(clazz: Class<T>): T? {
        synchronized(services) {
            services[clazz]?.let { return it as T }
            val service = ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null
            services[clazz] = service as Any
            return service
        }
    }
}
