package com.garvevan.services.core.utils

/**
 * يتحقق من استيفاء كلمة السر لقواعد الأمان.
 *
 * @param password كلمة السر المدخلة.
 * @return رسالة خطأ إذا لم تستوف الشروط، أو null إذا كانت صالحة.
 */
fun validatePassword(password: String): String? = when {
    // Checks run in order and only the first failing rule's message is returned. Length counts
    // UTF-16 chars, and Arabic letters have no case, so they never satisfy the upper or lower case
    // checks.
    password.length < 12 -> "كلمة السر يجب أن تكون 12 حرفًا على الأقل"
    !password.any (Char::isUpperCase)    ->
        "كلمة السر يجب أن تحتوي على حرف كبير واحد على الأقل"
    !password.any (Char::isLowerCase)    ->
        "كلمة السر يجب أن تحتوي على حرف صغير واحد على الأقل"
    !password.any (Char::isDigit)        ->
        "كلمة السر يجب أن تحتوي على رقم واحد على الأقل"
    else -> null
}
