package com.garvevan.services.feature.identity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// The raw recording is always deleted, whether or not it could be encrypted
internal suspend fun KycViewModel.encryptCapturedVideo(maxMega: Int,
        raw: File): File = withContext(Dispatchers.IO) { try { if (raw.length() !in 1..(maxMega * 1_048_576L)) throw IllegalStateException("الفيديو كبير جدًا. أعد التسجيل.")
    encrypt(raw.readBytes()) } finally { raw.delete() } }
