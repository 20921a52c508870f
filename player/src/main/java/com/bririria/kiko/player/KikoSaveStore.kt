package com.bririria.kiko.player

/**
 * Persistence backend for [SaveBuffer]. The platform UI layer supplies an implementation bound to
 * its storage.
 */
interface KikoSaveStore {
    /**
     * Returns every saved value keyed by its id. Called by [SaveBuffer.load] and may be expensive.
     * Returns null if no saved state exists yet.
     */
    suspend fun loadAll(): Map<String, IntArray>?

    /**
     * Persists [saves], the ids mapped to their current values. Called only when there are unsaved
     * values, and may be expensive.
     */
    suspend fun save(saves: Map<String, IntArray>)

    /**
     * Empty companion so platform code can add extension factories on KikoSaveStore.Companion.
     */
    companion object
}
