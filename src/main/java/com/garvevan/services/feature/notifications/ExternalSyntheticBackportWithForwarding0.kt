/*
 * Declares an empty internal class with no members or behavior.
 */
package com.garvevan.services.feature.notifications

internal class ExternalSyntheticBackportWithForwarding0
