/*
 * Bundles one remote home payload: a settings object and four lists, none of them nullable.
 */
package com.garvevan.services.data.remote

data class S7SHRemoteHome(
    val settings: S7SHRemoteHomeSettings,
    val banners: List<S7SHRemoteHomeBanner>,
    val socialLinks: List<S7SHRemoteHomeSocialLink>,
    val categories: List<S7SHRemoteHomeCategory>,
    val trustItems: List<S7SHRemoteHomeTrustItem>,
)
