/*
 * Serves as the OfflineMatchAdapter.Callback built from an OfflineMatchFragment.
 */
package app.cheers.offlinematch

class FragmentAdapterCallback(fragment: OfflineMatchFragment) : OfflineMatchAdapter.Callback
