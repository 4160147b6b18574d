/*
 * Stores the new flags; if they disallow the current screen, polling stops and Home is shown.
 */
package com.belmedor.app

internal fun AppModel.applyFlags(next: FeatureFlags) {
    flags = next
    if (!next.allows(screen)) { stopPoll(); screen = Screen.Home }
}
