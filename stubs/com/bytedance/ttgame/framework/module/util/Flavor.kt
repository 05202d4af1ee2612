package com.bytedance.ttgame.framework.module.util

/** Stand-in for the game SDK host's build flavour: overseas when the setting gsdk.i18n is true. */
fun isI18nFlavor(): Boolean = System.getProperty("gsdk.i18n", "false").toBoolean()
