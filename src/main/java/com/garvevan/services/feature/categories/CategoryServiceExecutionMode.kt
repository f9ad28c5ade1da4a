/*
 * Lists the three ways a category service can be executed.
 */
package com.garvevan.services.feature.categories

enum class CategoryServiceExecutionMode {
    AUTOMATIC,
    MANUAL,
    FAST
}
