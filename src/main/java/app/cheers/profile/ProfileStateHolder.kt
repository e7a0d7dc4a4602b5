/*
 * A process-wide Profile, starting as Profile(), with a loaded flag starting false.
 */
package app.cheers.profile

import app.cheers.model.Profile

object ProfileStateHolder {
    var state: Profile = Profile()
    var isLoaded = false
}
