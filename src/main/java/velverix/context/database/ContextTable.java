package velverix.context.database;

/**
 * The SDK's cache tables; each name is the table's name in ContextDatabase.
 */
public enum ContextTable {
    /**
     * Renaming a constant renames its table, and rows left under the old name are no longer read.
     */
    ECachedApiCallsTbl,
    ELocationCachedTbl,
    EEventsFrequentTbl,
    EGeoFrequentTbl,
    EUserProfileTbl
}
