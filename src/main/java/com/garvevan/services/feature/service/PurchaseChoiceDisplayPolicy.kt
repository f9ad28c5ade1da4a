/*
 * Shows the purchase method selector only when more than one choice exists.
 */
package com.garvevan.services.feature.service

internal fun shouldDisplayPurchaseMethodSelector(choiceCount: Int): Boolean =
    choiceCount > 1
