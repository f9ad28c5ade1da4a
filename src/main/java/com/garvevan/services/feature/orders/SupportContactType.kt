/*
 * Lists the five channel kinds a support contact can use.
 */
package com.garvevan.services.feature.orders

enum class SupportContactType {
    WHATSAPP,
    FACEBOOK,
    TELEGRAM,
    INSTAGRAM,
    PHONE
}
