package com.garvevan.services.data.repository

import org.json.JSONObject

/** الخادم أرسل تحديًا إضافيًا بدل إنشاء جلسة. */
class SecondFactorRequired(val challenge: JSONObject) : Exception("أكمل التحقق الإضافي")
