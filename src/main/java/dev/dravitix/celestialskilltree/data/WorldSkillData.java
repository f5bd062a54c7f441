package dev.dravitix.celestialskilltree.data;

import dev.dravitix.celestialskilltree.generation.DrawJson;
import dev.dravitix.celestialskilltree.generation.TreeDraw;
import dev.dravitix.celestialskilltree.progression.SkyEvent;
import dev.dravitix.celestialskilltree.progression.SkyEventSchedule;
import dev.dravitix.celestialskilltree.progression.WorldClock;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world skill data stored with the overworld: the sky-event schedule, the forced event, the
 * community XP and the stored tree draw.
 */
public final class WorldSkillData extends SavedData {

    private static final String FILE_NAME = "celestialskilltree_world";
    private static final String ECLIPSE_DAY = "eclipse_day";
    private static final String SHOWER_DAY = "shower_day";
    private static final String FORCED_EVENT = "forced_event";
    /** Legacy flag, still read on load so old worlds keep their forced eclipse. */
    private static final String LEGACY_ECLIPSE_FORCED = "eclipse_forced";
    private static final String COMMUNITY_XP = "community_xp";
    private static final String TREE_DRAW = "tree_draw";
    private static final String SKY_DAY = "sky_day";
    private static final String SKY_TIME_OF_DAY = "sky_time_of_day";

    /**
     * -1 means not scheduled, matching scheduledDay on load.
     */
    private long eclipseDay = -1L;
    private long showerDay = -1L;
    private SkyEvent forcedEvent = SkyEvent.NONE;
    /** Server-wide community XP, never negative. */
    private long communityXp;
    /** The JSON-serialized tree draw; empty when none is stored. */
    private String treeDraw = "";
    private long skyDay = -1L;
    private long skyTimeOfDay;

    public static WorldSkillData of(MinecraftServer server) {
        // Needs the overworld loaded; GeneratedTree.generateFor checks for it before reaching
        // here.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(WorldSkillData::new, WorldSkillData::load), FILE_NAME);
    }

    private static WorldSkillData load(CompoundTag tag, HolderLookup.Provider registries) {
        WorldSkillData data = new WorldSkillData();
        data.eclipseDay = scheduledDay(tag, ECLIPSE_DAY);
        data.showerDay = scheduledDay(tag, SHOWER_DAY);
        // The legacy flag wins over forced_event. save never writes the legacy key, so after one
        // save only forced_event is stored.
        data.forcedEvent = tag.getBoolean(LEGACY_ECLIPSE_FORCED)
                ? SkyEvent.ECLIPSE : SkyEvent.byName(tag.getString(FORCED_EVENT));
        // Clamped so a negative stored value loads as 0.
        data.communityXp = Math.max(0L, tag.getLong(COMMUNITY_XP));
        // getString gives "" when the key is absent, the same as no stored draw.
        data.treeDraw = tag.getString(TREE_DRAW);
        data.skyDay = scheduledDay(tag, SKY_DAY);
        // Absent key reads as 0.
        data.skyTimeOfDay = tag.getLong(SKY_TIME_OF_DAY);
        return data;
    }

    /** The stored day, or -1 when the key is absent (never scheduled). */
    private static long scheduledDay(CompoundTag tag, String key) {
        return tag.contains(key) ? tag.getLong(key) : -1L;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong(ECLIPSE_DAY, eclipseDay);
        tag.putLong(SHOWER_DAY, showerDay);
        tag.putString(FORCED_EVENT, forcedEvent.id());
        tag.putLong(COMMUNITY_XP, communityXp);
        tag.putString(TREE_DRAW, treeDraw);
        tag.putLong(SKY_DAY, skyDay);
        tag.putLong(SKY_TIME_OF_DAY, skyTimeOfDay);
        return tag;
    }

    public long eclipseDay() {
        return eclipseDay;
    }

    public void setEclipseDay(long day) {
        eclipseDay = day;
        setDirty();
    }

    public long showerDay() {
        return showerDay;
    }

    public void setShowerDay(long day) {
        showerDay = day;
        setDirty();
    }

    /** The admin-forced event ({@link SkyEvent#NONE} when none is forced). */
    public SkyEvent forcedEvent() {
        return forcedEvent;
    }

    public void setForcedEvent(SkyEvent event) {
        forcedEvent = event;
        setDirty();
    }

    /**
     * The current sky day for {@code dayTime}. On first use it is derived from the world clock;
     * afterwards it is advanced by {@link SkyEventSchedule#dayAfter} from the stored day and time of
     * day.
     */
    public long skyDay(long dayTime) {
        long timeOfDay = WorldClock.timeOfDay(dayTime);
        // -1 means never computed, so the day is taken straight from the world clock. After that
        // it only advances via dayAfter from the stored values.
        long today = skyDay == -1L
                ? WorldClock.day(dayTime)
                : SkyEventSchedule.dayAfter(skyDay, skyTimeOfDay, timeOfDay);
        // Only a day change marks the data dirty. A time-of-day update alone may go unsaved until
        // something else marks it dirty.
        if (today != skyDay) {
            setDirty();
        }
        skyDay = today;
        skyTimeOfDay = timeOfDay;
        return today;
    }

    /** The stored tree draw, read back from its JSON form. */
    public TreeDraw treeDraw() {
        return DrawJson.read(treeDraw);
    }

    /** Persists {@code draw} only if it differs from what is already stored (no redundant dirties). */
    public void setTreeDraw(TreeDraw draw) {
        // Compares serialized forms, so an equal draw never marks the data dirty.
        String written = DrawJson.write(draw);
        if (!written.equals(treeDraw)) {
            treeDraw = written;
            setDirty();
        }
    }

    public long communityXp() {
        return communityXp;
    }

    public void setCommunityXp(long xp) {
        // Negative input is stored as 0.
        communityXp = Math.max(0L, xp);
        setDirty();
    }
}
