/*
 * Wraps the view model as a function that forwards each code edit.
 */
package com.garvevan.services.feature.auth

private class CodeChangeHandler(
    private val viewModel: VerifyCodeViewModel
) : (String) -> Unit {
    override fun invoke(code: String) {
        viewModel.onCodeChange(code)
    }
}
