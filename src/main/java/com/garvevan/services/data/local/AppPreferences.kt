package com.garvevan.services.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

private const val S7SH_PREFERENCES_NAME = "s7sh_preferences"

/**
 * The delegate keeps one DataStore per process for this file name. Opening a second DataStore on
 * the same file would break its single-writer guarantee.
 */
private val Context.s7shDataStore: DataStore<Preferences> by preferencesDataStore(S7SH_PREFERENCES_NAME)

/**
 * مخزن تفضيلات بسيط مبني على Jetpack DataStore، يحفظ إعدادات
 * مثل الوضع الليلي/الفاتح.
 */
class AppPreferences(private val context: Context) {

    private companion object {
        /**
         * This key name is what is stored on disk, so renaming it loses every saved preference.
         */
        val DARK_MODE_KEY = booleanPreferencesKey("dark_mode")
    }

    /**
     * يصدر true إذا كان المستخدم اختار الوضع الليلي، و false للوضع النهاري،
     * و null إذا لم يضبط تفضيلاً بعد.
     */
    val darkModeFlow: Flow<Boolean?> = context.s7shDataStore.data
        .catch { e ->
            // عند حدوث خطأ في القراءة (ملف تفضيلات تالف مثلاً) نرجع
            // اختياراً فارغاً بدلاً من إسقاط التطبيق كاملاً.
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs -> prefs[DARK_MODE_KEY] }

    /** يحفظ تفضيل المستخدم للوضع الليلي/الفاتح. */
    suspend fun setDarkMode(enabled: Boolean) {
        // edit applies the change atomically, suspends until it is written, and rethrows write
        // failures such as IOException.
        context.s7shDataStore.edit { prefs ->
            prefs[DARK_MODE_KEY] = enabled
        }
    }
}
