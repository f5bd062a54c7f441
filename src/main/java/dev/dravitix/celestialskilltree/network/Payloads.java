/*
 * Defines every custom packet as a record that holds its own registry type and stream codec,
 * together with the nested value records and shared codecs that StateSync is assembled from. All
 * type ids are made in the celestialskilltree namespace by typeOf. The codecs cap string lengths
 * and list sizes, so oversized input fails while decoding instead of reaching a handler. Most
 * client requests carry a request UUID and the state and graph revisions the client last saw, and
 * TransactionResult carries a request UUID back.
 */
package dev.dravitix.celestialskilltree.network;

import dev.dravitix.celestialskilltree.graph.GraphCodec;
import dev.dravitix.celestialskilltree.graph.GraphParser;
import dev.dravitix.celestialskilltree.graph.SkillSign;
import dev.dravitix.celestialskilltree.progression.AllocationService;
import dev.dravitix.celestialskilltree.progression.PlayerSkillState;
import dev.dravitix.celestialskilltree.progression.SkyEvent;
import dev.dravitix.celestialskilltree.progression.XpCurve;
import dev.dravitix.celestialskilltree.registry.StateCodecs;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** All packets, both directions, one place. */
public final class Payloads {

    private Payloads() {}

    /**
     * Builds the payload type id from a fixed namespace and the given path. Each name passed here
     * therefore has to be unique within this class, or two packets would share one id.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String name) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("celestialskilltree", name));
    }

    /** Node ids are length-bounded at the packet boundary. */
    static final StreamCodec<ByteBuf, String> NODE_ID = ByteBufCodecs.stringUtf8(GraphParser.MAX_NODE_ID);


    // ---------- Client to server requests ----------

    /** Tree sync request carrying the client's known graph fingerprint. */
    public record RequestSync(String knownFingerprint) implements CustomPacketPayload {
        public static final Type<RequestSync> TYPE = typeOf("request_sync");
        /**
         * The fingerprint is limited to 64 characters when decoded, and a longer string fails the
         * whole packet.
         */
        public static final StreamCodec<ByteBuf, RequestSync> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), RequestSync::knownFingerprint, RequestSync::new);
        @Override public Type<RequestSync> type() { return TYPE; }
    }

    /** Request to buy {@code count} points. */
    public record BuyPoint(UUID requestId, long expectedStateRevision, int count) implements CustomPacketPayload {
        public static final Type<BuyPoint> TYPE = typeOf("buy_point");
        /**
         * Fields are written in component order: the UUID as two longs, then VarLong and VarInt,
         * which take fewer bytes for small values. For example, a count of 3 fits in a single
         * byte.
         */
        public static final StreamCodec<ByteBuf, BuyPoint> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, BuyPoint::requestId,
                ByteBufCodecs.VAR_LONG, BuyPoint::expectedStateRevision,
                ByteBufCodecs.VAR_INT, BuyPoint::count,
                BuyPoint::new);
        @Override public Type<BuyPoint> type() { return TYPE; }
    }

    /** XP donation of {@code amount} to the community pool. */
    public record DonateXp(UUID requestId, long expectedStateRevision, int amount) implements CustomPacketPayload {
        public static final Type<DonateXp> TYPE = typeOf("donate_xp");
        /**
         * The byte layout is the same as BuyPoint's, so the two packets differ on the wire only by
         * their type id.
         */
        public static final StreamCodec<ByteBuf, DonateXp> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, DonateXp::requestId,
                ByteBufCodecs.VAR_LONG, DonateXp::expectedStateRevision,
                ByteBufCodecs.VAR_INT, DonateXp::amount,
                DonateXp::new);
        @Override public Type<DonateXp> type() { return TYPE; }
    }

    /** Nodes to allocate, sent with the expected state and graph revisions. */
    public record ConfirmAllocation(
            UUID requestId,
            long expectedStateRevision,
            int expectedGraphRevision,
            List<String> nodes) implements CustomPacketPayload {
        public static final Type<ConfirmAllocation> TYPE = typeOf("confirm_allocation");
        /**
         * Each node id is limited to GraphParser.MAX_NODE_ID characters, and the list to
         * AllocationService.MAX_BATCH entries. A longer list fails decoding. The state revision is
         * sent as a VarLong and the graph revision as a VarInt.
         */
        public static final StreamCodec<ByteBuf, ConfirmAllocation> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, ConfirmAllocation::requestId,
                ByteBufCodecs.VAR_LONG, ConfirmAllocation::expectedStateRevision,
                ByteBufCodecs.VAR_INT, ConfirmAllocation::expectedGraphRevision,
                NODE_ID.apply(ByteBufCodecs.list(AllocationService.MAX_BATCH)), ConfirmAllocation::nodes,
                ConfirmAllocation::new);
        @Override public Type<ConfirmAllocation> type() { return TYPE; }
    }

    /**
     * Carries both expected revisions but no node id, unlike RequestRefund and ToggleNode, which
     * name a single node.
     */
    public record RequestReset(
            UUID requestId,
            long expectedStateRevision,
            int expectedGraphRevision) implements CustomPacketPayload {
        public static final Type<RequestReset> TYPE = typeOf("request_reset");
        public static final StreamCodec<ByteBuf, RequestReset> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, RequestReset::requestId,
                ByteBufCodecs.VAR_LONG, RequestReset::expectedStateRevision,
                ByteBufCodecs.VAR_INT, RequestReset::expectedGraphRevision,
                RequestReset::new);
        @Override public Type<RequestReset> type() { return TYPE; }
    }

    public record RequestRefund(
            UUID requestId,
            long expectedStateRevision,
            int expectedGraphRevision,
            String nodeId) implements CustomPacketPayload {
        public static final Type<RequestRefund> TYPE = typeOf("request_refund");
        /**
         * The byte layout is the same as ToggleNode's, so only the type id tells a refund from a
         * toggle.
         */
        public static final StreamCodec<ByteBuf, RequestRefund> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, RequestRefund::requestId,
                ByteBufCodecs.VAR_LONG, RequestRefund::expectedStateRevision,
                ByteBufCodecs.VAR_INT, RequestRefund::expectedGraphRevision,
                NODE_ID, RequestRefund::nodeId,
                RequestRefund::new);
        @Override public Type<RequestRefund> type() { return TYPE; }
    }

    /** Toggles a single node. */
    public record ToggleNode(
            UUID requestId,
            long expectedStateRevision,
            int expectedGraphRevision,
            String nodeId) implements CustomPacketPayload {
        public static final Type<ToggleNode> TYPE = typeOf("toggle_node");
        public static final StreamCodec<ByteBuf, ToggleNode> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, ToggleNode::requestId,
                ByteBufCodecs.VAR_LONG, ToggleNode::expectedStateRevision,
                ByteBufCodecs.VAR_INT, ToggleNode::expectedGraphRevision,
                NODE_ID, ToggleNode::nodeId,
                ToggleNode::new);
        @Override public Type<ToggleNode> type() { return TYPE; }
    }


    // ---------- Server to client sync ----------

    /** Serialized skill graph with its revision. */
    public record GraphSync(int revision, byte[] data) implements CustomPacketPayload {
        public static final Type<GraphSync> TYPE = typeOf("graph_sync");
        /**
         * The graph travels as an opaque byte array limited to GraphCodec.MAX_BYTES, and decoding
         * it is left to the receiver. The revision comes first so it can be read without parsing
         * the data.
         */
        public static final StreamCodec<ByteBuf, GraphSync> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, GraphSync::revision,
                ByteBufCodecs.byteArray(GraphCodec.MAX_BYTES), GraphSync::data,
                GraphSync::new);
        @Override public Type<GraphSync> type() { return TYPE; }
    }

    /**
     * A value carried inside StateSync rather than a packet of its own. The six rule fields and
     * walletXp are encoded in two stages by CODEC.
     */
    public record Economy(
            int nextPointCost,
            int pointLimit,
            boolean xpPurchaseEnabled,
            boolean orbRequired,
            boolean nodeRefundsEnabled,
            boolean orbRequiredForNodeRefund,
            long walletXp) {
        /**
         * Encodes only the six rule fields. On decode the constructor reference resolves to the
         * six-argument constructor, which sets walletXp to zero.
         */
        private static final StreamCodec<ByteBuf, Economy> RULES = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Economy::nextPointCost,
                ByteBufCodecs.VAR_INT, Economy::pointLimit,
                ByteBufCodecs.BOOL, Economy::xpPurchaseEnabled,
                ByteBufCodecs.BOOL, Economy::orbRequired,
                ByteBufCodecs.BOOL, Economy::nodeRefundsEnabled,
                ByteBufCodecs.BOOL, Economy::orbRequiredForNodeRefund,
                Economy::new);
        /**
         * Writes the rules through RULES, using the record itself as the getter, and then walletXp
         * as a VarLong. On decode, RULES yields an Economy with a zero wallet, and withWalletXp
         * replaces it. For example, rules with cost 5 and limit 10 followed by 120 decode to an
         * Economy with cost 5, limit 10 and walletXp 120.
         */
        public static final StreamCodec<ByteBuf, Economy> CODEC = StreamCodec.composite(
                RULES, economy -> economy,
                ByteBufCodecs.VAR_LONG, Economy::walletXp, Economy::withWalletXp);

        /**
         * The six-argument form used when RULES decodes, which fills walletXp with 0L.
         */
        public Economy(
                int nextPointCost,
                int pointLimit,
                boolean xpPurchaseEnabled,
                boolean orbRequired,
                boolean nodeRefundsEnabled,
                boolean orbRequiredForNodeRefund) {
            this(nextPointCost, pointLimit, xpPurchaseEnabled, orbRequired,
                    nodeRefundsEnabled, orbRequiredForNodeRefund, 0L);
        }

        /**
         * Returns a new Economy that differs only in walletXp and leaves this one unchanged.
         */
        public Economy withWalletXp(long stored) {
            return new Economy(nextPointCost, pointLimit, xpPurchaseEnabled, orbRequired,
                    nodeRefundsEnabled, orbRequiredForNodeRefund, stored);
        }
    }

    /**
     * Three VarInt coefficients followed by the discount as a full eight-byte double. The
     * constructor reference must take the fields in this same order.
     */
    static final StreamCodec<ByteBuf, XpCurve> CURVE = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, XpCurve::base,
            ByteBufCodecs.VAR_INT, XpCurve::linear,
            ByteBufCodecs.VAR_INT, XpCurve::quadratic,
            ByteBufCodecs.DOUBLE, XpCurve::discount,
            XpCurve::new);

    /**
     * Tier ids reuse the node-id length cap, and the required XP is sent as a VarLong.
     */
    public record TierInfo(String id, long xpRequired) {
        public static final StreamCodec<ByteBuf, TierInfo> CODEC = StreamCodec.composite(
                NODE_ID, TierInfo::id, ByteBufCodecs.VAR_LONG, TierInfo::xpRequired,
                TierInfo::new);
    }

    public record SignInfo(String id, String descriptionKey) {
        /**
         * The description key uses the default STRING_UTF8 codec, whose cap is far larger than
         * NODE_ID's.
         */
        public static final StreamCodec<ByteBuf, SignInfo> CODEC = StreamCodec.composite(
                NODE_ID, SignInfo::id,
                ByteBufCodecs.STRING_UTF8, SignInfo::descriptionKey,
                SignInfo::new);
    }

    /**
     * World-wide values sent inside StateSync. NONE stands for no sky event, zero community XP,
     * and no tiers or signs.
     */
    public record WorldRules(
            SkyEvent skyEvent,
            long communityXp,
            List<TierInfo> communityTiers,
            List<SignInfo> signs) {
        /**
         * List caps applied while decoding. A tier or sign list longer than 64 fails the whole
         * StateSync.
         */
        public static final int MAX_TIERS = 64;
        public static final int MAX_SIGNS = 64;

        public static final WorldRules NONE = new WorldRules(
                SkyEvent.NONE, 0L, List.of(), List.of());
        /**
         * The sky event is sent as its enum ordinal and mapped back through SkyEvent.byId.
         * Reordering the SkyEvent constants therefore changes which event a given number means,
         * unless both sides change together.
         */
        public static final StreamCodec<ByteBuf, WorldRules> CODEC = StreamCodec.composite(
                ByteBufCodecs.idMapper(SkyEvent::byId, Enum::ordinal), WorldRules::skyEvent,
                ByteBufCodecs.VAR_LONG, WorldRules::communityXp,
                TierInfo.CODEC.apply(ByteBufCodecs.list(MAX_TIERS)), WorldRules::communityTiers,
                SignInfo.CODEC.apply(ByteBufCodecs.list(MAX_SIGNS)), WorldRules::signs,
                WorldRules::new);

        /**
         * Sign ids in the order they were sent.
         */
        public List<String> signIds() {
            return signs.stream().map(SignInfo::id).toList();
        }

        /**
         * Returns the description key of the first sign with a matching id, so later duplicates
         * are ignored. With no match it falls back to SkillSign.defaultDescriptionKey. orElse
         * computes that fallback on every call, even when a match exists.
         */
        public String signDescriptionKey(String signId) {
            return signs.stream()
                    .filter(sign -> sign.id().equals(signId))
                    .map(SignInfo::descriptionKey)
                    .findFirst()
                    .orElse(SkillSign.defaultDescriptionKey(signId));
        }

        /**
         * XP thresholds in tier order. For example, tiers (a, 100) and (b, 500) give [100, 500].
         */
        public List<Long> thresholds() {
            return communityTiers.stream().map(TierInfo::xpRequired).toList();
        }

        /**
         * Returns a copy with a new community total, keeping the event, tiers and signs.
         */
        public WorldRules withCommunityXp(long xp) {
            return new WorldRules(skyEvent, xp, communityTiers, signs);
        }
    }

    /** Community XP update without a full state sync. */
    public record CommunityProgressSync(long communityXp) implements CustomPacketPayload {
        public static final Type<CommunityProgressSync> TYPE = typeOf("community_progress");
        /**
         * Sends only one VarLong, much smaller than a full StateSync carrying the same total
         * inside WorldRules.
         */
        public static final StreamCodec<ByteBuf, CommunityProgressSync> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, CommunityProgressSync::communityXp,
                CommunityProgressSync::new);
        @Override public Type<CommunityProgressSync> type() { return TYPE; }
    }

    /** Player state, economy rules, XP curve and world rules. */
    public record StateSync(
            int graphRevision,
            PlayerSkillState state,
            Economy economy,
            XpCurve curve,
            WorldRules worldRules) implements CustomPacketPayload {
        public static final Type<StateSync> TYPE = typeOf("state_sync");
        /**
         * The only codec here typed to RegistryFriendlyByteBuf. The player state is adapted from a
         * Codec through ByteBufCodecs.fromCodec, while the other parts reuse the plain ByteBuf
         * codecs above. Decode order must match the record components.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StateSync> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StateSync::graphRevision,
                ByteBufCodecs.fromCodec(StateCodecs.STATE), StateSync::state,
                Economy.CODEC, StateSync::economy,
                CURVE, StateSync::curve,
                WorldRules.CODEC, StateSync::worldRules,
                StateSync::new);
        @Override public Type<StateSync> type() { return TYPE; }
    }

    /** Result of a request: a message key plus bounded arguments. */
    public record TransactionResult(
            UUID requestId,
            boolean ok,
            String messageKey,
            List<String> arguments) implements CustomPacketPayload {
        /**
         * Success message keys sent as messageKey. Each must fit the 128-character cap in CODEC.
         */
        public static final String ALLOCATED = "message.celestialskilltree.allocated";
        public static final String POINT_BOUGHT = "message.celestialskilltree.point_bought";
        public static final String POINTS_BOUGHT = "message.celestialskilltree.points_bought";
        /**
         * The argument list cap, and CODEC also limits each argument to 256 characters.
         */
        public static final int MAX_ARGUMENTS = 8;
        public static final Type<TransactionResult> TYPE = typeOf("transaction_result");
        /**
         * Field order is UUID, then the ok flag, the key and the arguments. A longer key, an
         * argument over 256 characters, or more than eight arguments fails decoding.
         */
        public static final StreamCodec<ByteBuf, TransactionResult> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, TransactionResult::requestId,
                ByteBufCodecs.BOOL, TransactionResult::ok,
                ByteBufCodecs.stringUtf8(128), TransactionResult::messageKey,
                ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(MAX_ARGUMENTS)),
                TransactionResult::arguments,
                TransactionResult::new);
        @Override public Type<TransactionResult> type() { return TYPE; }
    }


    // ---------- Other state signals ----------

    /** Client to server: the player opened or closed the skill tree, with a sector key. */
    public record TreeViewing(boolean open, String sectorKey) implements CustomPacketPayload {
        /** Maximum sector key length on the wire. */
        public static final int MAX_SECTOR_KEY_LENGTH = 128;
        public static final Type<TreeViewing> TYPE = typeOf("tree_viewing");
        /**
         * sectorKey is limited to MAX_SECTOR_KEY_LENGTH on decode, so the server rejects longer
         * keys before TreeViewers sees them.
         */
        public static final StreamCodec<ByteBuf, TreeViewing> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, TreeViewing::open,
                ByteBufCodecs.stringUtf8(MAX_SECTOR_KEY_LENGTH), TreeViewing::sectorKey,
                TreeViewing::new);
        @Override public Type<TreeViewing> type() { return TYPE; }
    }

    /** Client to server: use a boon. */
    public record UseBoon() implements CustomPacketPayload {
        public static final Type<UseBoon> TYPE = typeOf("use_boon");
        /**
         * A unit codec writes no bytes and always decodes to this one shared instance.
         */
        public static final StreamCodec<ByteBuf, UseBoon> CODEC = StreamCodec.unit(new UseBoon());
        @Override public Type<UseBoon> type() { return TYPE; }
    }

    /** Server to client: a player opened or closed the tree. */
    public record TreeViewer(UUID player, boolean open, String sectorKey) implements CustomPacketPayload {
        public static final Type<TreeViewer> TYPE = typeOf("tree_viewer");
        /**
         * The server-to-client counterpart of TreeViewing, with the player's UUID added. Its
         * sectorKey uses the default STRING_UTF8 cap rather than MAX_SECTOR_KEY_LENGTH.
         */
        public static final StreamCodec<ByteBuf, TreeViewer> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, TreeViewer::player,
                ByteBufCodecs.BOOL, TreeViewer::open,
                ByteBufCodecs.STRING_UTF8, TreeViewer::sectorKey,
                TreeViewer::new);
        @Override public Type<TreeViewer> type() { return TYPE; }
    }

    /** Server to client: play an animation on a player. */
    public record Gesture(UUID player, String animation) implements CustomPacketPayload {
        public static final Type<Gesture> TYPE = typeOf("gesture");
        /**
         * The animation name uses the default STRING_UTF8 cap, and ClientHandlers passes it
         * unchanged to PlayerGestures.play.
         */
        public static final StreamCodec<ByteBuf, Gesture> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Gesture::player,
                ByteBufCodecs.STRING_UTF8, Gesture::animation,
                Gesture::new);
        @Override public Type<Gesture> type() { return TYPE; }
    }

    /** Server to client: start the stargaze view. */
    public record Stargaze() implements CustomPacketPayload {
        public static final Type<Stargaze> TYPE = typeOf("stargaze");
        /**
         * Like UseBoon, this is an empty signal with no payload bytes.
         */
        public static final StreamCodec<ByteBuf, Stargaze> CODEC = StreamCodec.unit(new Stargaze());
        @Override public Type<Stargaze> type() { return TYPE; }
    }

    /** Server to client: open the skill tree screen. */
    public record OpenScreen(boolean resetMode) implements CustomPacketPayload {
        public static final Type<OpenScreen> TYPE = typeOf("open_screen");
        /**
         * A single boolean. ClientHandlers hands the whole record to ClientSkillState.onOpen.
         */
        public static final StreamCodec<ByteBuf, OpenScreen> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, OpenScreen::resetMode,
                OpenScreen::new);
        @Override public Type<OpenScreen> type() { return TYPE; }
    }
}
