package com.synelix.commonlib

/**
 * What an IAA reply named: handed to UrlHandlingWebViewClient.setListener.
 */
interface IaaResult {
    val id: Int
    val urlPrefix: String?
    val schemePrefix: String?
    val type: String
}
