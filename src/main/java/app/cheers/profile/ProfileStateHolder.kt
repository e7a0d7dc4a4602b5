package app.cheers.profile

import app.cheers.data.ProfileData

/**
 * Process-wide profile cache; isLoaded stays false until something sets it.
 */
object ProfileStateHolder {
    var state: ProfileData.Profile = ProfileData.Profile()
    var isLoaded = false
}
