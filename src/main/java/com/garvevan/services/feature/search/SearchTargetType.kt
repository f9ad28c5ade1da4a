/*
 * Names three kinds of search target, and the enum is private to this file.
 */
package com.garvevan.services.feature.search

private enum class SearchTargetType {
    MAIN,
    CATEGORY,
    SERVICE
}
