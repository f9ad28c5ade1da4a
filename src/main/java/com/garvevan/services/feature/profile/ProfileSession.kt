/*
 * Immutable value holding one session's details; every field except current is a String.
 */
package com.garvevan.services.feature.profile

data class ProfileSession(val id: String, val current: Boolean, val type: String, val name: String, val os: String, val location: String, val login: String, val activity: String)
