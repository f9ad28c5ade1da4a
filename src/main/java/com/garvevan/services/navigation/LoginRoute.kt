/*
 * An argument-free serializable data object; its single instance carries no state.
 */
package com.garvevan.services.navigation

import kotlinx.serialization.Serializable

@Serializable
data object LoginRoute
