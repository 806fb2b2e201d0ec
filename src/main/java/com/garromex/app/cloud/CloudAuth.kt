package com.garromex.app.cloud

import org.json.JSONException
import org.json.JSONObject

/** This device's description as JSON. */
@Throws(JSONException::class)
fun DeviceInfo.json(): JSONObject = JSONObject()
    .put("name", name)
    .put("model", model)
    .put("platform", platform)
    .put("appVersion", appVersion)
