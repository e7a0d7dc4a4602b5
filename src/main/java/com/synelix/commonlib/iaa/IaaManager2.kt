/*
 * Keeps one optional dialog reference and dismisses it on request, doing nothing when none is set.
 */
package com.synelix.commonlib.iaa

object IaaManager2 {

    private var current: IaaDialog? = null

    fun dismissCurrent() {
        current?.dismissSafely()
    }
}
