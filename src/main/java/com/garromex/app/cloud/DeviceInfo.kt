package com.garromex.app.cloud

/** 本设备的信息：名称、型号、平台与应用版本。 */
data class DeviceInfo(val name: String, val model: String, val platform: String = "android", val appVersion: String = "")
