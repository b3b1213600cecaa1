/**
 * The sound ids loadSounds loads per group: 0 the menu's (unloaded while a level plays), 1 the
 * shared ones (loaded once), 2 the base of the level music (plus the level's offset, 15..21).
 */
public final class LoadPlan {
    /**
     * Indexed by group number; group 2 holds one base id, to which the level's offset is added.
     */
    public static final int[][] groups = {{12, 13, 14}, {1, 2, 4, 6, 7, 8, 9, 10, 11, 21, 22}, {15}};
}
