/*
 * Bound one-argument function object for SimpleIdentityViewModel.name: invoke casts the bound
 * receiver to that view model, so any other receiver throws ClassCastException.
 */
package com.garvevan.services.feature.identity.simple

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NameReference(receiver: Any) : FunctionReferenceImpl(
    1, receiver, SimpleIdentityViewModel::class.java,
    "name", "name(Ljava/lang/String;)V", 0
), (String) -> Any? {
    override fun invoke(value: String) {
        (boundReceiver as SimpleIdentityViewModel).name(value)
    }
}
