package com.garvevan.services.feature.identity

import java.io.File

/**
 * The capture callbacks of the camera screen that is open now, so a camera stand-in can hand it a
 * finished file: photo takes a saved JPEG and goes on as the camera's saved image would (ImageSaveCallback);
 * video takes a finished recording and opens its review, as a completed take does. Null while no such
 * camera screen is open.
 */
object IdentityCameraHandoff {
    @Volatile var photo: ((File) -> Unit)? = null
    @Volatile var video: ((File) -> Unit)? = null
}
