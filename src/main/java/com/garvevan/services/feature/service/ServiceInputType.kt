/*
 * Kinds of input a service form field can take.
 */
package com.garvevan.services.feature.service

enum class ServiceInputType {
    TEXT,
    NUMBER,
    DECIMAL,
    PHONE,
    EMAIL,
    MULTILINE,
    SELECT
}
