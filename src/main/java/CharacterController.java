/*
 * Drives one animated character as a byte state machine (idle, relax, activity, message, moving,
 * matching, action, hunger), whose enter and exit hooks set walk targets, timers and random moves.
 * Six need levels drift, pull on each other and feed a weight value, and a six-entry sprite cache
 * is keyed by animation number. loadPalettes and initSlots must run before update, which each frame
 * advances levels (local only), timers, walking and animation; reaching a walk target or finishing
 * an animation fires the stored pendingState. A local instance also drives game.visitor as its
 * partner. Progress persists as a 42-byte big-endian record plus a name, or as slash-separated
 * text.
 */
import javax.microedition.lcdui.Graphics;

public class CharacterController {
	// ========== Constants ==========
	private static final int WEIGHT_MAX = 1300;

	// State machine states (byte)
	private static final byte STATE_IDLE = 0;
	private static final byte STATE_RELAX = 1;
	private static final byte STATE_ACTIVITY = 2;
	private static final byte STATE_MESSAGE = 3;
	private static final byte STATE_MOVING = 4;
	/**
	 * Initial state; enterState has no hook for it and currentAnimation shows animation 3 for it,
	 * as for relax.
	 */
	private static final byte STATE_MATCHING = 5;
	private static final byte STATE_ACTION = 6;
	private static final byte STATE_HUNGER = 7;

	// ========== Instance fields ==========
	public MainCanvas game;
	/**
	 * True for the mirrored second instance: it skips level updates, alarm text and the status
	 * bar, uses fixed or offset walk targets, and keeps near game.pet through moveAwayFromRival.
	 */
	public boolean remote = false;
	/**
	 * Two palettes filled by loadPalettes; loadSprite uses index 1 for tier 1 and index 0 for tier
	 * 2.
	 */
	int[][] palettes;

	/**
	 * Current weight; addWeight keeps it at least 1, but restoreState's time decay can push it
	 * lower until the next addWeight.
	 */
	private int weight = WEIGHT_MAX;

	public int mode = 1;

	private int pendingAction = 0;
	private int delayTicks = 0;
	/**
	 * Milliseconds of elapsed time per one-unit step when walking, consumed through
	 * accumulateTicks.
	 */
	public int moveSpeed = 40;

	/**
	 * subState picks the pose sequence (0 to 4) of animation 30, remaining counts rounds left in
	 * move 15, and countdown counts replays of animation 14.
	 */
	public int bonus = 0;
	public int subState = 0;
	public int remaining = 0;

	public int countdown = 0;

	public int position;
	public int maxPosition;
	public int idleCount;
	/**
	 * Six need levels kept in -127..127 by applyVelocities; saved as shorts in the order 1, 0, 3,
	 * 4, 2, 5.
	 */
	public int[] levels = new int[6];
	/**
	 * Pending change per level in thousandths of a level unit; applyVelocities moves whole units
	 * into levels and keeps the remainder here.
	 */
	private int[] velocities = new int[6];
	private int[] colors = new int[6];
	/**
	 * A nonzero entry makes evaluateLevels count that level; initSlots sets all six to 100.
	 */
	private byte[] enabled = new byte[6];

	/**
	 * Sound and sprite index sets that applyStage assigns to the game as the stage rises.
	 */
	public static final int[] ZERO_ONLY = { 0 };

	public static final int[] ZERO_TWO = { 0, 2 };

	public static final int[] ZERO_TWO_THREE = { 0, 2, 3 };

	public static final int[] ZERO_TWO_THREE_ONE = { 0, 2, 3, 1 };

	public static final int[] ZERO_ONLY_ALT = { 0 };

	public static final int[] ZERO_ONE = { 0, 1 };

	public static final int[] ZERO_ONE_TWO = { 0, 1, 2 };
	/**
	 * Row 0 holds the pet's three hues; row 1 mirrors row 0 entry 2, and every loader keeps that
	 * copy in step.
	 */
	int[][] hues;
	/**
	 * Set when the idle state is actually reached at its marker; exitState only reverts music and
	 * menu command when it is set.
	 */
	public boolean idleReached;
	/**
	 * In move 15, true when no partner visitor exists; a non-leader hands pose 2 to the visitor
	 * after each round.
	 */
	public boolean isLeader;
	/**
	 * Forces update to re-resolve the sprite slot even when the animation key is unchanged, so a
	 * new subState pose gets applied.
	 */
	public boolean needsRefresh;

	// ========== State machine ==========
	private byte state = STATE_MATCHING;
	/**
	 * State entered when the walk target is reached or a finishing animation allows it; -1 means
	 * none.
	 */
	private byte pendingState = -1;

	// ========== Movement sequences ==========
	public int[] normalSequence;
	/**
	 * Used at tier 2; unlike normalSequence it offers move 15 and move 7 instead of 6. The
	 * repeated 10 entries make the level check the likeliest draw.
	 */
	public int[] alternateSequence;
	public int[] activeSequence;

	/**
	 * Animation key from the last update; updateDelay compares it with 23.
	 */
	private int currentAction = 3;

	/**
	 * Resource ids that loadSprite uses for animation keys of 10 and above.
	 */
	public static final int[] frameIds;

	static {
		frameIds = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 74, 60, 59, 58, 63, 75, 76, 77, 78, 62, 61, 79, 201, 203, 205, 207, 193,
				195, 197, 199, 209, 209 };
	}

	/**
	 * 2 means walking toward lower positions, 1 toward higher, as moveTowardTarget applies it.
	 */
	int facing = 2;
	/**
	 * Walk destination; -1 means none, and moveTowardTarget clears it on arrival.
	 */
	int target = -1;
	/**
	 * Activity given by setActivity; selects the activity-state animation and whether the character
	 * walks and drifts.
	 */
	int activity = 0;
	int messageCode = 0;
	int currentMove = -1;
	/**
	 * Milliseconds a hunger animation keeps replaying before processAnimationEvent returns to
	 * relax.
	 */
	int hungerLimit = 1500;
	long hungerElapsed = 0;

	/**
	 * 1 or 2; tier 2 is chosen when weight or peak weight reaches 10000, and changes sprites,
	 * sequences and maxPosition.
	 */
	private int tier = 1;
	int hunger;
	/**
	 * Index into slots of the sprite in use (-1 before any load); nextSlot is the last slot
	 * filled, advanced round robin.
	 */
	int activeSlot = -1;
	int nextSlot = 0;
	ImageLoader[] slots;
	int[] slotKeys = new int[0];
	/**
	 * Timer pairs in elapsed milliseconds: relax cycle, activity length, and the hold of
	 * animation 23.
	 */
	long cycleLength;
	long cycleElapsed;
	long activityLength;
	long activityElapsed;
	long delayLimit;
	long delayElapsed;
	public boolean visible;
	/**
	 * Vertical center line of the sprite on screen.
	 */
	int baseY;
	/**
	 * Position the activity state faces at entry and drifts while activity is 0, dragging
	 * game.spriteOffsets[0] with it.
	 */
	int targetPosition;
	/**
	 * Remaining drift steps, negative toward lower positions; each tick moves targetPosition by
	 * the count left after decrementing.
	 */
	int driftSteps;
	int driftDirection;
	/**
	 * Levels at or above warnLevel add surplus weight; levels below lowLevel take weight away.
	 */
	byte warnLevel;
	byte lowLevel;
	/**
	 * Result of the previous evaluateLevels pass: -1, 0 or 1.
	 */
	int previousState;
	int lastSubState;
	/**
	 * Static, so switchToLargeMode's change to edgeMargin affects every instance.
	 */
	private static int SNAP_RANGE = 8;
	private static int edgeMargin = 8;
	boolean hasAlarm;
	/**
	 * Leftover milliseconds not yet turned into whole walk steps; shared across calls to
	 * accumulateTicks.
	 */
	private long fractionalTicks;

	/**
	 * Loads both palettes and lets the game adjust each with hues; any exception is
	 * swallowed, so palette entries may stay null and loadSprite would then fail.
	 */
	public void loadPalettes() {
		try {
			palettes = new int[2][];

			palettes[0] = ImageLoader.loadPalette(32);
			game.applyPalette(palettes[0], 0, hues);

			palettes[1] = ImageLoader.loadPalette(80);
			game.applyPalette(palettes[1], 1, hues);

		} catch (Exception ex) {
		}
	}

	/**
	 * Ascending weight boundaries for stages 0 to 11, read by stageFor.
	 */
	private final int[] thresholds = { 1500, 2000, 5000, 7000, 9000, 10000, 12000, 14000, 16000, 18000, 20000, 22000 };

	/**
	 * Returns the highest index whose threshold peak exceeds, or 0. Example: 5500 exceeds 1500,
	 * 2000 and 5000, giving 2; anything up to 2000 gives 0.
	 */
	private int stageFor(int peak) {
		int result = 0;
		for (int i = 0; i < thresholds.length; ++i) {
			if (peak > thresholds[i]) {
				result = i;
			}
		}
		return result;
	}

	// Each stage applies the settings of all lower stages first.
	private void applyStage(int stage) {
		// Stage 0 settings are applied on every call, so each higher stage starts from a known
		// base. spriteSet is never reset here, so dropping to stage 3 or below keeps whatever set
		// was last assigned.
		game.soundSet = CharacterController.ZERO_ONLY;
		game.stageIndex = 1;
		this.mode = 1;
		if (stage == 0) {
			return;
		}
		game.soundSet = CharacterController.ZERO_TWO;
		if (stage == 1) {
			return;
		}
		game.stageIndex = 1;
		if (stage == 2) {
			return;
		}
		if (stage == 3) {
			return;
		}
		game.spriteSet = CharacterController.ZERO_ONE;
		if (stage == 4) {
			return;
		}
		// From stage 5 up, tier 1 characters get the alarm that notifyIfDanger reports.
		if (this.tier != 2) {
			this.enableAlarm();
		}
		game.soundSet = CharacterController.ZERO_TWO_THREE;
		if (stage == 5) {
			return;
		}
		game.spriteSet = CharacterController.ZERO_ONE_TWO;
		if (stage == 6) {
			return;
		}
		game.soundSet = CharacterController.ZERO_TWO_THREE_ONE;
		if (stage == 7) {
			return;
		}
		this.mode = 2;
		if (stage == 8) {
			return;
		}
		game.stageIndex = 2;
		if (stage == 9) {
			return;
		}
		// Stages 10 and 11 add nothing beyond stage 9.
		if (stage == 10) {
			return;
		}
		if (stage == 11) {
			return;
		}
	}

	/**
	 * Pops a text message when evaluateLevels sees the stage change; stages 1 and 7 share one
	 * string, 4 and 6 another, and stages 0, 3, 5, 10 and 11 show nothing.
	 */
	private void showMessage(int messageIndex) {
		switch (messageIndex) {
		case 7:
			game.showPopup(0, "");
			game.showText(game.resources.getString(261), 0);
			game.setPendingState(1);
			game.setPopupType(1);
			return;

		case 1:
			game.showPopup(0, "");
			game.showText(game.resources.getString(261), 0);
			game.setPendingState(1);
			game.setPopupType(1);
			return;

		case 6:
		case 4:
			game.showPopup(0, "");
			game.showText(game.resources.getString(262), 0);
			game.setPendingState(1);
			game.setPopupType(1);
			return;

		case 2:
			game.showPopup(0, "");
			game.showText(game.resources.getString(263), 0);
			game.setPendingState(1);
			game.setPopupType(1);
			return;

		case 8:
			game.showPopup(0, "");
			game.showText(game.resources.getString(275), 0);
			game.setPendingState(1);
			game.setPopupType(1);
			return;

		case 9:
			game.showPopup(0, "");
			game.showText(game.resources.getString(277), 0);
			game.setPendingState(1);
			game.setPopupType(1);
			return;

		default:
			return;
		}
	}

	/**
	 * Only stores the game and role; loadPalettes, initSlots and a start or restore call must
	 * follow before update or render.
	 */
	public CharacterController(final MainCanvas game, final boolean remote) {
		this.hues = new int[][] { { 52, 125, 345 }, { 345 } };
		this.idleReached = false;
		this.isLeader = true;
		this.needsRefresh = false;
		this.normalSequence = new int[] { 10, 10, 10, 1, 5, 6, 8, 9 };
		this.alternateSequence = new int[] { 10, 10, 10, 1, 5, 7, 8, 9, 15 };
		this.activeSequence = this.normalSequence;
		this.visible = true;
		this.baseY = 96;
		this.warnLevel = 32;
		this.lowLevel = 0;
		this.previousState = 0;
		this.lastSubState = 0;
		this.hasAlarm = false;
		this.fractionalTicks = 0L;
		this.remote = remote;
		this.game = game;
	}

	/**
	 * Starts fresh at tier 1 with levels 40 and level 5 at 64. currentMove is preset to 4 before
	 * entering action so enterState skips chooseNextMove and shows animation 21.
	 */
	public void startNewGame() {
		this.levels[0] = 40;
		this.levels[1] = 40;
		this.levels[2] = 40;
		this.levels[3] = 40;
		this.levels[4] = 40;
		this.levels[5] = 64;
		this.maxPosition = this.game.levelLimit;
		this.position = this.game.markers[1];
		this.activeSequence = this.normalSequence;
		this.tier = 1;
		this.currentMove = 4;
		this.setState(STATE_ACTION);
		this.weight = 500;
		this.maxWeight = 500;
		this.game.reloadImages(false);
		this.game.setSubState(0);
	}

	/**
	 * Returns false, leaving fields partly loaded, if record 1 is missing, is not exactly 42 bytes
	 * or fails to parse. Offsets match buildSaveData. After reading, the tier, walk range,
	 * sequence, start state and stage are rebuilt from the peak weight, then weight decays for
	 * time spent away.
	 */
	public boolean restoreState() {
		String nm = "";
		int idleFlag = 0;
		long ts;
		try {
			byte[] buf = this.game.resources.readRecord(1);
			if (buf == null) {
				return false;
			}
			if (buf.length != 42) {
				return false;
			}
			nm = this.game.resources.readString("nm");
			if (nm == null) {
				nm = "";
			}
			int pos = 0;
			this.hues[0][0] = this.readShort(buf, pos);
			pos += 2;
			this.hues[0][1] = this.readShort(buf, pos);
			pos += 2;
			this.hues[0][2] = this.readShort(buf, pos);
			pos += 2;
			this.hues[1][0] = this.hues[0][2];
			this.position = this.readShort(buf, pos);
			pos += 2;
			this.weight = this.readInt(buf, pos);
			pos += 4;
			this.maxWeight = this.readInt(buf, pos);
			pos += 4;
			// readShort is unsigned, so the byte cast restores negative levels: -5 was written as
			// 65531 and comes back as -5.
			this.levels[1] = (byte) this.readShort(buf, pos);
			pos += 2;
			this.levels[0] = (byte) this.readShort(buf, pos);
			pos += 2;
			this.levels[3] = (byte) this.readShort(buf, pos);
			pos += 2;
			this.levels[4] = (byte) this.readShort(buf, pos);
			pos += 2;
			this.levels[2] = (byte) this.readShort(buf, pos);
			pos += 2;
			this.levels[5] = (byte) this.readShort(buf, pos);
			pos += 2;
			this.game.wins = this.readShort(buf, pos);
			pos += 2;
			this.game.losses = this.readShort(buf, pos);
			pos += 2;
			idleFlag = this.readShort(buf, pos);
			pos += 2;
			ts = this.readLong(buf, pos);
			pos += 8;
		} catch (Exception ex) {
			return false;
		}
		// Tier follows the peak weight here, whereas parseSavedState uses current weight.
		this.tier = ((this.maxWeight >= 10000) ? 2 : 1);
		this.game.enteredName = nm;
		if (this.tier == 1) {
			this.activeSequence = this.normalSequence;
			this.maxPosition = this.game.levelLimit;
		} else {
			this.activeSequence = this.alternateSequence;
			this.maxPosition = this.game.levelLimit - 8;
		}
		// The idle flag saved at offset 32 restarts the character at its idle marker with music
		// on; otherwise it resumes relaxing.
		if (idleFlag == 1) {
			this.position = this.game.markers[0];
			this.game.setMusicOn(true);
			this.game.menuCommands[0] = 246;
			this.setState(STATE_IDLE);
		} else {
			this.setState(STATE_RELAX);
		}
		this.stage = this.stageFor(this.maxWeight);
		this.applyStage(this.stage);
		// hours elapsed since the save was written
		final long decayed = Math.max(0L, System.currentTimeMillis() / 1000L - ts) / 3600L;
		// Integer decay of 2500/12 per whole hour: 6 hours away removes 1250, 1 hour removes 208.
		// No floor is applied here.
		this.weight = (int) (this.weight - decayed * 2500L / 12L);
		this.game.setSubState(99);
		return true;
	}

	/**
	 * Reads slash-separated text in encodeState's order and applies only the three hues
	 * and weight. Any missing separator or bad number sets fields to null, so nothing changes.
	 */
	public void parseSavedState(final String data) {
		int[] fields = new int[13];
		int offset = 0;
		int saved = 0;
		try {
			for (int i = 0; i < 13 - 1; ++i) {
				final int slash = data.indexOf('/', offset);
				final String part = data.substring(offset, slash);
				offset = slash + 1;
				fields[i] = Integer.parseInt(part);
			}
		} catch (Exception ex) {
			fields = null;
		}
		if (fields != null) {
			this.hues[0][0] = fields[0];
			this.hues[0][1] = fields[1];
			this.hues[0][2] = fields[2];
			this.hues[1][0] = fields[2];
			this.weight = fields[3];
			// Tier and walk range follow the parsed weight, matching restoreState's rule.
			this.tier = ((this.weight >= 10000) ? 2 : 1);
			if (this.tier == 1) {
				this.activeSequence = this.normalSequence;
				this.maxPosition = this.game.levelLimit;
			} else {
				this.activeSequence = this.alternateSequence;
				this.maxPosition = this.game.levelLimit - 8;
			}
			this.moveSpeed = 43;
		}
	}

	/**
	 * Stores the binary record and name separately; passing flush commits them via the resources
	 * object at once.
	 */
	public void saveState(final boolean flush) {
		final byte[] buf = this.buildSaveData();
		final String enteredName = this.game.enteredName;
		this.game.resources.writeRecord(1, buf, false);
		this.game.resources.writeString("nm", enteredName, false);
		if (flush) {
			this.game.resources.flush();
		}
	}

	/**
	 * Thirteen fields joined with '/'; the name goes last, after twelve separators, and
	 * parseSavedState reads only the twelve numbers before it.
	 */
	public String encodeState() {
		String result = "";
		result = result + this.hues[0][0] + "/";
		result = result + this.hues[0][1] + "/";
		result = result + this.hues[0][2] + "/";
		result = result + this.weight + "/";
		result = result + this.levels[1] + "/";
		result = result + this.levels[0] + "/";
		result = result + this.levels[3] + "/";
		result = result + this.levels[4] + "/";
		result = result + this.levels[2] + "/";
		result = result + this.levels[5] + "/";
		result = result + this.game.wins + "/";
		result = result + this.game.losses + "/";
		result = result + this.game.enteredName;
		return result;
	}

	/**
	 * Layout in big-endian: offsets 0, 2, 4 hues; 6 position; 8 weight and 12 peak (4
	 * bytes each); 16 to 26 levels 1, 0, 3, 4, 2, 5; 28 wins; 30 losses; 32 idle flag; 34 seconds
	 * timestamp (8 bytes), totalling 42.
	 */
	private byte[] buildSaveData() {
		byte[] buf = new byte[42];
		int pos = 0;
		this.writeShort(buf, pos, this.hues[0][0]);
		pos += 2;
		this.writeShort(buf, pos, this.hues[0][1]);
		pos += 2;
		this.writeShort(buf, pos, this.hues[0][2]);
		pos += 2;
		this.writeShort(buf, pos, this.position);
		pos += 2;
		this.writeInt(buf, pos, this.weight);
		pos += 4;
		this.writeInt(buf, pos, this.maxWeight);
		pos += 4;
		this.writeShort(buf, pos, this.levels[1]);
		pos += 2;
		this.writeShort(buf, pos, this.levels[0]);
		pos += 2;
		this.writeShort(buf, pos, this.levels[3]);
		pos += 2;
		this.writeShort(buf, pos, this.levels[4]);
		pos += 2;
		this.writeShort(buf, pos, this.levels[2]);
		pos += 2;
		this.writeShort(buf, pos, this.levels[5]);
		pos += 2;
		this.writeShort(buf, pos, this.game.wins);
		pos += 2;
		this.writeShort(buf, pos, this.game.losses);
		pos += 2;
		this.writeShort(buf, pos, (this.getState() == STATE_IDLE) ? 1 : 0);
		pos += 2;
		this.writeLong(buf, pos, System.currentTimeMillis() / 1000L);
		pos += 8;
		return buf;
	}

	/**
	 * Writes the low 16 bits high byte first; wider values are truncated.
	 */
	private void writeShort(final byte[] buf, final int off, final int value) {
		buf[off + 0] = (byte) (value >> 8 & 0xFF);
		buf[off + 1] = (byte) (value & 0xFF);
	}

	private void writeInt(final byte[] buf, final int off, final int value) {
		buf[off + 0] = (byte) (value >> 24 & 0xFF);
		buf[off + 1] = (byte) (value >> 16 & 0xFF);
		buf[off + 2] = (byte) (value >> 8 & 0xFF);
		buf[off + 3] = (byte) (value & 0xFF);
	}

	private void writeLong(final byte[] buf, final int off, final long value) {
		buf[off + 0] = (byte) (value >> 56 & 255L);
		buf[off + 1] = (byte) (value >> 48 & 255L);
		buf[off + 2] = (byte) (value >> 40 & 255L);
		buf[off + 3] = (byte) (value >> 32 & 255L);
		buf[off + 4] = (byte) (value >> 24 & 255L);
		buf[off + 5] = (byte) (value >> 16 & 255L);
		buf[off + 6] = (byte) (value >> 8 & 255L);
		buf[off + 7] = (byte) (value & 255L);
	}

	/**
	 * Returns 0..65535; callers cast to byte where the value was signed.
	 */
	private int readShort(final byte[] buf, final int off) {
		int value = 0;
		value |= (buf[off + 0] << 8 & 0xFF00);
		value |= (buf[off + 1] & 0xFF);
		return value;
	}

	private int readInt(final byte[] buf, final int off) {
		int value = 0;
		value |= (buf[off + 0] << 24 & 0xFF000000);
		value |= (buf[off + 1] << 16 & 0xFF0000);
		value |= (buf[off + 2] << 8 & 0xFF00);
		value |= (buf[off + 3] & 0xFF);
		return value;
	}

	/**
	 * Reads the timestamp field at offset 34 for restoreState's decay calculation.
	 */
	private long readLong(final byte[] buf, final int off) {
		long value = 0L;
		value |= (buf[off + 0] << 56 & 0xFF00000000000000L);
		value |= (buf[off + 1] << 48 & 0xFF000000000000L);
		value |= (buf[off + 2] << 40 & 0xFF0000000000L);
		value |= (buf[off + 3] << 32 & 0xFF00000000L);
		value |= (buf[off + 4] << 24 & 0xFF000000L);
		value |= (buf[off + 5] << 16 & 0xFF0000L);
		value |= (buf[off + 6] << 8 & 0xFF00L);
		value |= (buf[off + 7] & 0xFFL);
		return value;
	}

	/**
	 * Must run before update or render, which index slots and slotKeys. Resets weight and peak to
	 * 0, empties the six-slot sprite cache and points targetPosition at the third marker.
	 */
	public void initSlots() {
		this.colors[0] = 65535;
		this.colors[1] = 16776960;
		this.colors[2] = 16737843;
		this.colors[3] = 3394662;
		this.colors[4] = 10053324;
		this.colors[5] = 10053171;
		this.enabled[0] = 100;
		this.enabled[1] = 100;
		this.enabled[2] = 100;
		this.enabled[3] = 100;
		this.enabled[4] = 100;
		this.enabled[5] = 100;
		this.weight = 0;
		this.maxWeight = 0;
		this.slots = new ImageLoader[6];
		this.slotKeys = new int[6];
		for (int i = 0; i < this.slotKeys.length; ++i) {
			this.slotKeys[i] = -1;
		}
		this.nextSlot = 0;
		this.activeSlot = -1;
		this.targetPosition = this.game.markers[2];
		this.delayTicks = RandomUtil.nextInt(4000) + 2000;
	}

	/**
	 * Setting the current state again does nothing. state is assigned before the hooks run, so an
	 * enter hook that calls setState itself (idle redirecting to moving) ends in the state it
	 * chose.
	 */
	public void setState(final int newState) {
		final byte oldState = this.state;
		if (oldState != newState) {
			this.state = (byte) newState;
			this.exitState(oldState);
			this.enterState(newState);
		}
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * Entry side effects. Idle first walks to its marker with idle pending and runs again on
	 * arrival. Relax picks a 3000 to 7900 ms cycle, activity a 10000 to 59900 ms length.
	 */
	private void enterState(final int newState) {
		switch (newState) {
		case STATE_IDLE:
			this.target = this.game.markers[0];
			if (this.remote) {
				this.target = 35;
			}
			if (this.position != this.target) {
				this.pendingState = STATE_IDLE;
				this.setState(STATE_MOVING);
				return;
			}
			this.target = -1;
			this.idleReached = true;
			this.game.setMusicOn(true);
			this.game.menuCommands[0] = 246;
			this.game.playEffect(230);
			return;

		case STATE_RELAX:
			this.cycleElapsed = 0L;
			this.cycleLength = (RandomUtil.nextInt(50) + 30) * 100;
			return;

		case STATE_ACTIVITY:
			if (this.activity == 0) {
				this.facing = ((this.position > this.targetPosition) ? 2 : 1);
			}
			this.activityElapsed = 0L;
			this.activityLength = (RandomUtil.nextInt(500) + 100) * 100;
			return;

		case STATE_MESSAGE:
			if (!this.remote) {
				this.game.showPopup(4, "");
				this.game.startScreen(this.messageCode);
				this.game.setPendingState(1);
				this.game.setPopupType(1);
				this.game.playEffect(226);
				return;
			}
			return;

		case STATE_ACTION:
			if (this.currentMove == -1) {
				this.chooseNextMove();
				return;
			}
			return;

		case STATE_HUNGER:
			// Same 85 and 170 hunger bands as animationForHunger, so the sound matches the
			// animation shown.
			if (this.hunger < 85) {
				this.game.playEffect(233);
			} else if (this.hunger < 170) {
				this.game.playEffect(232);
			} else {
				this.game.playEffect(231);
			}
			this.hungerElapsed = 0L;
			return;

		default:
			return;
		}
	}

	/**
	 * Draws random moves from activeSequence until one sticks, that is, until currentMove is not
	 * -1 or a walk was started. Move 15 pairs this character with the visitor, move 5 walks
	 * somewhere between 20 and 319, move 7 arms the hold timer, and move 10 picks a move for the
	 * lowest need if it is at or below warnLevel.
	 */
	private void chooseNextMove() {
		boolean chosen = false;
		while (!chosen) {
			int next;
			for (next = this.activeSequence[RandomUtil.nextInt(this.activeSequence.length)]; next == this.currentMove; next = this.activeSequence[RandomUtil.nextInt(this.activeSequence.length)]) {
			}
			switch (next) {
			case 15: {
				// Remote instances cannot start the paired move; currentMove stays -1 so the loop
				// draws again.
				if (this.remote) {
					this.currentMove = -1;
					break;
				}
				if (this.game.visitor != null && this.game.visitor.tier == 1) {
					this.currentMove = -1;
					continue;
				}
				this.currentMove = next;
				// pendingState is set before moveTo, so arriving at 220 re-enters action with move
				// 15 still held; exitState keeps move 15 while rounds remain.
				this.pendingState = STATE_ACTION;
				this.remaining = RandomUtil.nextInt(10) + 4;
				this.subState = 0;
				this.moveTo(220);
				if (this.game.visitor != null) {
					this.isLeader = false;
					this.game.visitor.remaining = this.remaining;
					this.game.visitor.subState = 4;
					this.game.visitor.currentMove = next;
					this.game.visitor.pendingState = STATE_ACTION;
					this.game.visitor.moveTo(170);
					break;
				}
				this.isLeader = true;
				break;
			}
			case 5: {
				this.moveTo(RandomUtil.nextInt(300) + 20);
				this.currentMove = -1;
				chosen = true;
				break;
			}
			case 7: {
				this.delayLimit = RandomUtil.nextInt(8000) + 2000;
				this.delayElapsed = 0L;
				this.currentMove = next;
				break;
			}
			case 10: {
				final int lowLevel = this.findLowestLevel();
				// A need above warnLevel leaves currentMove at -1, forcing another draw.
				if (lowLevel == -1 || this.levels[lowLevel] > this.warnLevel) {
					break;
				}
				switch (lowLevel) {
				case 0: {
					this.currentMove = 12;
					break;
				}
				case 1: {
					this.currentMove = 11;
					break;
				}
				case 3: {
					this.currentMove = 14;
					break;
				}
				case 5: {
					this.currentMove = 13;
					break;
				}
				// Lowest needs 2 and 4 have no move, so another draw is taken.
				default: {
					this.currentMove = -1;
					continue;
				}
				}
				break;
			}
			default: {
				this.currentMove = next;
				break;
			}
			}
			if (this.currentMove != -1) {
				chosen = true;
			}
		}
	}

	/**
	 * Returns the first index holding the minimum, so ties go to the lower index.
	 */
	public int findLowestLevel() {
		int minLevel = Integer.MAX_VALUE;
		int minIdx = -1;
		for (int i = 0; i < 6; ++i) {
			if (this.levels[i] < minLevel) {
				minIdx = i;
				minLevel = this.levels[i];
			}
		}
		return minIdx;
	}

	private void exitState(final int oldState) {
		switch (oldState) {
		case STATE_IDLE:
			if (this.idleReached) {
				this.game.menuCommands[0] = 247;
				this.game.setMusicOn(false);
			}
			this.idleReached = false;
			return;

		case STATE_ACTION:
			// Move 15 survives leaving action (for its walk) until its rounds are used up, then
			// both partners drop it.
			if (this.currentMove == 15) {
				if (this.remaining <= 0) {
					this.currentMove = -1;
					if (this.game.visitor != null) {
						this.game.visitor.currentMove = -1;
					}
				}
				return;
			}
			this.currentMove = -1;
			return;

		case STATE_MESSAGE:
			this.game.resetAudio();
			return;

		default:
			return;
		}
	}

	/**
	 * Order matters: levels change first, then timers and walking can fire state changes, then the
	 * animation key is read from the final state. The slot is re-resolved only when the key
	 * changes or needsRefresh asks, so a running animation is not restarted each frame.
	 */
	public void update(long elapsed, final boolean tickAlarms) {
		if (tickAlarms && !this.remote) {
			this.updateLevels(elapsed);
			this.notifyIfDanger(elapsed);
		}
		this.updateCycle(elapsed);
		this.updateDelay(elapsed);
		this.moveTowardTarget(elapsed);
		if (this.remote) {
			this.moveAwayFromRival();
		}
		this.updateActivity(elapsed);
		this.processAnimationEvent(elapsed);
		this.currentAction = this.currentAnimation();
		if (this.activeSlot == -1 || this.slotKeys[this.activeSlot] != this.currentAction || this.needsRefresh) {
			this.needsRefresh = false;
			this.activeSlot = this.findOrLoadSlot(this.currentAction);
			this.applyActionPose(this.activeSlot, this.currentAction);
		}
		// Assumes a sprite is loaded in the active slot.
		this.slots[this.activeSlot].update(elapsed);
	}

	/**
	 * For the paired animation the pose sequence equals subState. For animation 12 remote and
	 * local characters use sequences 1 and 0.
	 */
	private void applyActionPose(final int slot, final int action) {
		switch (action) {
		case 30:
			switch (this.subState) {
			case 0: {
				this.slots[slot].setSequence(0);
				break;
			}
			case 1: {
				this.slots[slot].setSequence(1);
				break;
			}
			case 2: {
				this.slots[slot].setSequence(2);
				break;
			}
			case 3: {
				this.slots[slot].setSequence(3);
				break;
			}
			case 4: {
				this.slots[slot].setSequence(4);
				break;
			}
			}
			break;
		case 12:
			if (this.remote) {
				if (this.slots[slot].getSequence() != 1) {
					this.slots[slot].setSequence(1);
				}
			} else if (this.slots[slot].getSequence() != 0) {
				this.slots[slot].setSequence(0);
			}
			break;
		}
	}

	/**
	 * Keeps the remote character within half a screen, less 10, of the pet's position, clamped
	 * to 0..390. Example: screen 176 wide and pet at 200 gives 122..278. It stays put while
	 * walking, inside the window, or when the pet is in state 2, and otherwise walks to a random
	 * spot outside the pet sprite's width.
	 */
	private void moveAwayFromRival() {
		final int safeMin = Math.max(this.game.pet.position - ((this.game.screenWidth >> 1) - 10), 0);
		final int safeMax = Math.min(this.game.pet.position + ((this.game.screenWidth >> 1) - 10), 390);
		boolean clear = false;
		int dest = 0;
		switch (this.game.pet.getState()) {
		case STATE_ACTIVITY: {
			return;
		}
		default: {
			if (this.getState() == STATE_MOVING || (this.position >= safeMin && this.position <= safeMax)) {
				return;
			}
			while (!clear) {
				dest = RandomUtil.nextInt(safeMax - safeMin) + safeMin;
				final int petLeft = this.game.pet.position - (this.game.pet.getActiveWidth() >> 1);
				final int petRight = this.game.pet.position + (this.game.pet.getActiveWidth() >> 1);
				if (dest <= petLeft || dest >= petRight) {
					clear = true;
				}
			}
			this.moveTo(dest);
		}
		}
	}

	/**
	 * Order: state-based drift, pulls between needs, then apply and evaluate, so evaluation sees
	 * this tick's levels.
	 */
	void updateLevels(final long elapsed) {
		this.decayLevels();
		this.computeInteractions();
		this.applyVelocities();
		this.evaluateLevels();
	}

	/**
	 * Fires every update while relaxing with the alarm set and no transition running.
	 */
	private void notifyIfDanger(final long elapsed) {
		if (this.hasAlarm && this.getState() == STATE_RELAX && this.game.transitionPhase == 0) {
			this.game.showPopup(0, "");
			this.game.showText(this.game.resources.getString(266), 2);
			this.game.setPendingState(1);
			this.game.setPopupType(1);
		}
	}

	/**
	 * Per-tick drift in thousandths, chosen by current state. Example: need 0 gains 120 while
	 * idle, loses 180 during an activity and 120 otherwise; need 4 never drifts on its own.
	 */
	private void decayLevels() {
		for (int i = 0; i < 6; ++i) {
			switch (i) {
			case 0: {
				if (this.getState() == STATE_IDLE) {
					this.velocities[i] += 120;
					break;
				}
				if (this.getState() == STATE_ACTIVITY) {
					this.velocities[i] -= 180;
					break;
				}
				this.velocities[i] -= 120;
				break;
			}
			case 1: {
				if (this.getState() == STATE_IDLE) {
					this.velocities[i] -= 90;
					break;
				}
				this.velocities[i] -= 135;
				break;
			}
			case 2: {
				if (this.getState() == STATE_ACTIVITY) {
					this.velocities[i] += 75;
					break;
				}
				this.velocities[i] -= 75;
				break;
			}
			case 3: {
				if (this.getState() == STATE_ACTIVITY) {
					this.velocities[i] -= 150;
					break;
				}
				this.velocities[i] -= 45;
				break;
			}
			case 5: {
				if (this.getState() == STATE_ACTIVITY) {
					this.velocities[i] += 180;
					break;
				}
				if (this.getState() == STATE_IDLE) {
					this.velocities[i] += 0;
					break;
				}
				this.velocities[i] -= 45;
				break;
			}
			case 4: {
				this.velocities[i] += 0;
				break;
			}
			}
		}
	}

	/**
	 * Integer division and remainder both keep the sign, so 2350 adds 2 and keeps 350, while -1200
	 * subtracts 1 and keeps -200.
	 */
	private void applyVelocities() {
		for (int i = 0; i < 6; ++i) {
			this.levels[i] += this.velocities[i] / 1000;
			this.velocities[i] %= 1000;
			this.levels[i] = Math.max(Math.min(this.levels[i], 127), -127);
		}
	}

	/**
	 * Each need is pulled toward some others by a weight; need 1 gets no pull. velocities update
	 * in place, so later needs see earlier needs' fresh velocities.
	 */
	void computeInteractions() {
		for (int i = 0; i < 6; ++i) {
			switch (i) {
			case 0: {
				this.velocities[i] += this.pairwiseDelta(0, 4, 1);
				this.velocities[i] += this.pairwiseDelta(0, 1, 2);
				break;
			}
			case 2: {
				this.velocities[i] += this.pairwiseDelta(2, 4, 2);
				this.velocities[i] += this.pairwiseDelta(2, 0, 2);
				this.velocities[i] += this.pairwiseDelta(2, 3, 1);
				this.velocities[i] += this.pairwiseDelta(2, 5, 2);
				break;
			}
			case 3: {
				this.velocities[i] += this.pairwiseDelta(3, 4, 2);
				this.velocities[i] += this.pairwiseDelta(3, 0, 1);
				break;
			}
			case 4: {
				this.velocities[i] += this.pairwiseDelta(4, 1, 1);
				this.velocities[i] += this.pairwiseDelta(4, 0, 2);
				break;
			}
			case 5: {
				this.velocities[i] += this.pairwiseDelta(5, 3, 1);
				this.velocities[i] += this.pairwiseDelta(5, 1, 1);
				break;
			}
			}
		}
	}

	/**
	 * Difference in thousandths, times weight, scaled back by 1000. Example: other at 50, self at
	 * 40, both velocities 0, weight 1: (50000 - 40000) * 1 / 1000 = 10.
	 */
	private int pairwiseDelta(final int self, final int other, final int weight) {
		return (this.levels[other] * 1000 + this.velocities[other] - (this.levels[self] * 1000 + this.velocities[self])) * weight / 1000;
	}

	/**
	 * Classifies enabled needs: any below lowLevel makes the result -1 and costs weight equal to
	 * the lowest such level. When all are at or above warnLevel, the result is 1 and weight grows
	 * by a sixth of the total surplus; otherwise it is 0. Three more weight is added every call.
	 * Example: five needs at 40 and one at 64 give surplus 72, so 12 + 3 = 15.
	 */
	void evaluateLevels() {
		int minBelowLow = 0;
		int excessSum = 0;
		int newState = 1;
		for (int i = 0; i < 6; ++i) {
			if (this.enabled[i] != 0) {
				if (this.levels[i] < this.lowLevel) {
					if (this.levels[i] < minBelowLow) {
						minBelowLow = this.levels[i];
					}
				} else if (this.levels[i] >= this.warnLevel) {
					excessSum += this.levels[i] - this.warnLevel;
				} else {
					newState = 0;
				}
			}
		}
		if (minBelowLow < 0) {
			newState = -1;
		}
		switch (newState) {
		case -1: {
			this.addWeight(minBelowLow);
			break;
		}
		case 1: {
			this.addWeight(excessSum / 6);
			break;
		}
		}
		this.previousState = newState;
		this.addWeight(3);
		final int oldStage = this.stage;
		// The stage follows current weight here, while restoreState uses peak weight.
		this.stage = this.stageFor(this.weight);
		if (oldStage != this.stage) {
			this.showMessage(this.stage);
			this.applyStage(this.stage);
		}
	}

	public void render(final Graphics g) {
		if (!this.visible) {
			return;
		}
		this.renderCharacter(g);
		if (!this.remote) {
			this.renderStatusBar(g);
		}
	}

	/**
	 * The clip is reset to the whole screen first because the status bar leaves it narrowed to a
	 * bar.
	 */
	private void renderCharacter(final Graphics g) {
		if (this.activeSlot != -1) {
			final int spriteW = this.slots[this.activeSlot].getFrameWidth();
			final int spriteH = this.slots[this.activeSlot].getFrameHeight();
			final int drawX = this.offsetX(this.position);
			final int drawY = this.baseY - (spriteH >> 1);
			g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
			this.slots[this.activeSlot].paint(this.game, g, drawX, drawY);
		}
	}

	/**
	 * One bar per 2500 of peak weight plus one, at most five, each filled by current weight.
	 * Example: peak 6000 shows three bars; weight 4000 fills bar 0, fills bar 1 to 11 * 1500 /
	 * 2500 = 6 pixels and leaves bar 2 empty. Weight beyond five bars is painted over from bar 0
	 * in frame 2.
	 */
	private void renderStatusBar(final Graphics g) {
		int filled = this.maxWeight / 2500 + 1;
		int overflow = 0;
		if (filled > 5) {
			overflow = filled - 5;
			filled = 5;
		}
		final int maxBars = 5;
		final int fillCount = Math.min(filled, maxBars);
		final int overflowDraw = Math.min(overflow, maxBars);
		final int barSpacing = 15;
		final int startX = 2;
		final int startY = 3;
		final int filledW = 13;
		final int filledH = 11;
		int drawX = startX;
		int drawY = startY;
		for (int i = 0; i < fillCount; ++i) {
			if (this.weight > i * 2500) {
				if (this.weight > (i + 1) * 2500) {
					g.setClip(drawX, drawY, filledW, filledH);
					this.game.statusBar.setFrame(1);
					this.game.statusBar.paint(g, drawX, drawY);
					if (overflowDraw >= i) {
						// Example: weight 13000 on bar 0 leaves 13000 - 12500 = 500, drawn 11 *
						// 500 / 2500 = 2 pixels tall.
						final int excess = this.weight - (i + 5) * 2500;
						if (excess > 0) {
							g.setClip(drawX, drawY, filledW, filledH * excess / 2500);
							this.game.statusBar.setFrame(2);
							this.game.statusBar.paint(g, drawX, drawY);
						}
					}
				} else {
					final int fillH = filledH * (this.weight - i * 2500) / 2500;
					g.setClip(drawX, drawY, filledW, filledH);
					this.game.statusBar.setFrame(0);
					this.game.statusBar.paint(g, drawX, drawY);
					g.setClip(drawX, drawY, filledW, fillH);
					this.game.statusBar.setFrame(1);
					this.game.statusBar.paint(g, drawX, drawY);
				}
			} else {
				g.setClip(drawX, drawY, filledW, filledH);
				this.game.statusBar.setFrame(0);
				this.game.statusBar.paint(g, drawX, drawY);
			}
			drawX += barSpacing;
		}
	}

	/**
	 * Maps the state, and within it activity, move or hunger, to the animation key cached by
	 * findOrLoadSlot.
	 */
	public int currentAnimation() {
		switch (this.state) {
		case STATE_ACTIVITY: {
			return this.animationForPhase();
		}
		case STATE_MESSAGE: {
			return (this.tier == 2) ? 11 : 16;
		}
		case STATE_MATCHING: {
			return 3;
		}
		case STATE_IDLE: {
			return 2;
		}
		case STATE_RELAX: {
			return 3;
		}
		case STATE_HUNGER: {
			return this.animationForHunger();
		}
		case STATE_ACTION: {
			return this.animationForMove();
		}
		case STATE_MOVING: {
			return (this.facing == 2) ? 0 : 1;
		}
		default: {
			return 3;
		}
		}
	}

	public int animationForPhase() {
		switch (this.activity) {
		case 0: {
			return (this.targetPosition > this.position) ? 1 : 0;
		}
		case 2: {
			return (this.tier == 1) ? 26 : 12;
		}
		case 1: {
			return 13;
		}
		case 3: {
			return 14;
		}
		default: {
			return 3;
		}
		}
	}

	public int animationForMove() {
		switch (this.currentMove) {
		case 0: {
			return 10;
		}
		case 7: {
			return 23;
		}
		case 1: {
			return 4;
		}
		case 11: {
			return 7;
		}
		case 12: {
			return 8;
		}
		case 15: {
			// A new pose in the paired move sets needsRefresh so update re-applies applyActionPose
			// though the key stays 30.
			if (this.lastSubState != this.subState) {
				this.lastSubState = this.subState;
				this.needsRefresh = true;
			}
			return 30;
		}
		case 4: {
			return 21;
		}
		case 8: {
			return (this.tier == 1) ? 27 : 24;
		}
		case 9: {
			return (this.tier == 1) ? 29 : 22;
		}
		case 13: {
			return (this.tier == 1) ? 15 : 25;
		}
		case 14: {
			return (this.tier == 1) ? 17 : 20;
		}
		case 6: {
			return 28;
		}
		case 5: {
			return 0;
		}
		default: {
			return 3;
		}
		}
	}

	public int animationForHunger() {
		if (this.hunger < 85) {
			return 9;
		}
		if (this.hunger < 170) {
			return 5;
		}
		return 6;
	}

	/**
	 * Cache hit rewinds that sprite to frame 0. A miss pre-increments nextSlot round robin (the
	 * first load after initSlots lands in slot 1) and evicts that entry. If loading throws, the
	 * key is set to -1 but the index is still returned.
	 */
	public int findOrLoadSlot(final int key) {
		for (int i = 0; i < this.slots.length; ++i) {
			if (this.slotKeys[i] == key) {
				this.slots[i].setFrame(0);
				return i;
			}
		}
		++this.nextSlot;
		if (this.nextSlot >= this.slots.length) {
			this.nextSlot = 0;
		}
		try {
			this.slots[this.nextSlot] = this.loadSprite(key);
			this.slotKeys[this.nextSlot] = key;
			this.slots[this.nextSlot].setSequence(0);
			this.slots[this.nextSlot].setFrame(0);
		} catch (Exception ex) {
			this.slotKeys[this.nextSlot] = -1;
		}
		return this.nextSlot;
	}

	/**
	 * Forces every animation to reload, as switchToLargeMode needs after the tier changes
	 * resources.
	 */
	public void clearSlots() {
		for (int i = 0; i < this.slots.length; ++i) {
			this.slots[i] = null;
			this.slotKeys[i] = -1;
		}
		this.nextSlot = 0;
		this.activeSlot = -1;
	}

	public ImageLoader loadSprite(final int key) throws Exception {
		int resId;
		// Keys below 10 map to a tier-specific resource range; higher keys go through frameIds.
		if (key < 10) {
			resId = ((this.tier == 1) ? (64 + key) : (48 + key));
		} else {
			resId = CharacterController.frameIds[key];
		}
		final int palIdx = (this.tier == 1) ? 1 : 0;
		return ImageLoader.createSprite(this.game, resId, this.palettes[palIdx], 0, this.palettes[palIdx].length, true);
	}

	/**
	 * Acts only once the active animation has finished. By default it fires pendingState. Hunger
	 * animations replay until hungerLimit, then relax. Animation 23 runs sequence 0, holds on 2
	 * until updateDelay switches to 1, and after 1 fires pendingState. Animations 21 and 3 simply
	 * loop.
	 */
	public void processAnimationEvent(final long elapsed) {
		if (this.activeSlot == -1) {
			return;
		}
		if (!this.slots[this.activeSlot].isFinished()) {
			return;
		}
		switch (this.slotKeys[this.activeSlot]) {
		default: {
			if (this.pendingState != -1) {
				this.setState(this.pendingState);
				return;
			}
			break;
		}
		case 9:
		case 5:
		case 6: {
			if (this.state == STATE_HUNGER) {
				if ((hungerElapsed += elapsed) >= hungerLimit) {
					this.setState(STATE_RELAX);
				}
				return;
			}
			break;
		}
		case 23: {
			final int sequence = this.slots[this.activeSlot].getSequence();
			if (sequence == 0) {
				this.slots[this.activeSlot].setSequence(2);
				return;
			}
			if (sequence == 1) {
				this.slots[this.activeSlot].setSequence(0);
				if (this.pendingState != -1) {
					this.setState(this.pendingState);
				}
				return;
			}
			return;
		}
		case 30: {
			// The paired move keeps cycling poses until rounds run out and a follow-up state is
			// pending, then both partners return toward relax.
			if (this.remaining > 0 || this.pendingState == -1) {
				switch (this.subState) {
				case 0: {
					this.subState = 1;
					break;
				}
				case 1: {
					if (this.isLeader) {
						this.subState = 1;
						this.slots[this.activeSlot].setSequence(1);
					} else {
						this.subState = 3;
						this.game.visitor.subState = 2;
					}
					--this.remaining;
					break;
				}
				case 2: {
					this.subState = 4;
					this.game.pet.subState = 1;
					--this.game.pet.remaining;
					break;
				}
				}
				return;
			}
			this.currentMove = -1;
			this.setState(this.pendingState);
			if (this.game.visitor != null) {
				this.game.visitor.currentMove = -1;
				this.game.visitor.setState(STATE_RELAX);
				return;
			}
			return;
		}
		case 10:
			this.setState(STATE_RELAX);
			this.game.setSubState(5);
			return;

		case 14: {
			// Replays animation 14 from frame 0 countdown more times before relaxing.
			if (this.countdown-- > 0) {
				this.slots[this.activeSlot].setFrame(0);
				return;
			}
			this.setState(STATE_RELAX);
			return;
		}
		case 21:
		case 3:
			return;
		}
	}

	/**
	 * accumulateTicks turns elapsed time into whole steps, carrying the rest. Example: speed 40
	 * and 100 ms give 2 steps with 20 carried. It runs every update, so time also builds up while
	 * standing.
	 */
	private void moveTowardTarget(final long elapsed) {
		final int step = this.accumulateTicks(elapsed, this.moveSpeed);
		switch (this.state) {
		case STATE_MOVING:
		case STATE_ACTIVITY: {
			if (this.state == STATE_ACTIVITY) {
				if (this.activity != 0) {
					return;
				}
				this.facing = ((this.position > this.game.getItemPosition()) ? 2 : 1);
				// The local character in its first activity keeps the visitor 25 units ahead of
				// where it faces.
				if (!this.remote && this.game.visitor != null) {
					if (this.game.visitor.getState() != STATE_MOVING) {
						this.game.visitor.moveTo(this.position + ((this.facing == 2) ? 25 : -25));
					} else {
						this.game.visitor.target = this.position + ((this.facing == 2) ? 25 : -25);
					}
				}
			}
			if (this.target != -1) {
				this.facing = ((this.position > this.target) ? 2 : 1);
			}
			int delta = 0;
			if ((this.facing & 0x2) > 0) {
				delta = -step;
			} else if ((this.facing & 0x1) > 0) {
				delta = step;
			}
			// When the distance is smaller than the step, the step is cut to the distance so the
			// character lands exactly on the target.
			if (this.target != -1 && Math.abs(this.target - this.position) < Math.abs(delta)) {
				delta = Math.abs(this.target - this.position) * (delta / Math.abs(delta));
			}
			this.position += delta;
			break;
		}
		}
		if (this.position == this.target) {
			this.target = -1;
			if (this.pendingState != -1) {
				final byte next = this.pendingState;
				// pendingState is set to relax before entering the next state, so later walks
				// default to relaxing unless the entered state or a caller sets another.
				this.pendingState = STATE_RELAX;
				this.setState(next);
			}
		}
	}

	/**
	 * After a relax cycle expires, an action starts with relax queued to follow.
	 */
	public void updateCycle(final long elapsed) {
		if (this.state == STATE_RELAX) {
			if ((this.cycleElapsed += elapsed) >= this.cycleLength) {
				this.cycleElapsed = 0L;
				this.pendingState = STATE_RELAX;
				this.setState(STATE_ACTION);
			}
		}
	}

	public void updateDelay(final long elapsed) {
		// clearSlots leaves currentAction at 23 with no active slot until update reloads it.
		if (this.currentAction == 23 && this.activeSlot != -1 && this.slots[this.activeSlot].getSequence() == 2) {
			if ((this.delayElapsed += elapsed) >= this.delayLimit) {
				this.slots[this.activeSlot].setSequence(1);
			}
		}
	}

	/**
	 * A local activity lasts activityLength, drifting the target meanwhile in the first activity.
	 */
	void updateActivity(final long elapsed) {
		if (!this.remote) {
			if (this.state == STATE_ACTIVITY) {
				if (this.activity == 0) {
					this.updateDrift(elapsed);
				}
				if ((this.activityElapsed += elapsed) >= this.activityLength) {
					this.setState(STATE_RELAX);
				}
			}
		}
	}

	/**
	 * When the character comes within SNAP_RANGE of targetPosition, a drift of 5 to 19 steps
	 * starts in the facing direction. Near either edge it reverses with 3 more steps. Each tick
	 * moves by the count left after decrementing, so 5 steps move 4, 3, 2, 1: 10 in all. The
	 * game's first sprite turns to match while keeping its frame.
	 */
	void updateDrift(final long elapsed) {
		if (this.driftSteps == 0 && Math.abs(this.targetPosition - this.position) <= CharacterController.SNAP_RANGE) {
			if (this.facing == 2) {
				this.driftSteps = -(RandomUtil.nextInt(15) + 5);
				this.driftDirection = this.facing;
			} else if (this.facing == 1) {
				this.driftSteps = RandomUtil.nextInt(15) + 5;
				this.driftDirection = this.facing;
			}
		}
		if (this.driftSteps != 0) {
			if (this.targetPosition >= 390 - CharacterController.edgeMargin) {
				this.driftSteps = -(Math.abs(this.driftSteps) + 3);
				this.driftDirection = 2;
			} else if (this.targetPosition <= 0 + CharacterController.edgeMargin) {
				this.driftSteps = Math.abs(this.driftSteps) + 3;
				this.driftDirection = 1;
			}
			if (this.driftSteps > 0) {
				--this.driftSteps;
				this.driftSteps = Math.max(this.driftSteps, 0);
			} else if (this.driftSteps < 0) {
				++this.driftSteps;
				this.driftSteps = Math.min(this.driftSteps, 0);
			}
			if (this.driftSteps < 0) {
				if (this.game.currentSprites[0].getSequence() != 0) {
					final int savedFrame = this.game.currentSprites[0].getFrame();
					this.game.currentSprites[0].setSequence(0);
					this.game.currentSprites[0].setFrame(savedFrame);
				}
			} else if (this.driftSteps > 0 && this.game.currentSprites[0].getSequence() != 1) {
				final int savedFrame = this.game.currentSprites[0].getFrame();
				this.game.currentSprites[0].setSequence(1);
				this.game.currentSprites[0].setFrame(savedFrame);
			}
			this.targetPosition += this.driftSteps;
			this.game.spriteOffsets[0] += this.driftSteps;
			this.game.currentSprites[0].update(elapsed);
		}
	}

	public boolean isState(final byte state) {
		return state == this.state;
	}

	/**
	 * A local character passes the activity to its visitor. Activity 2 walks to 140 (remote 110)
	 * before its activity; activities 1 and 3 only start at tier 2, with 3 arming 3 to 9 replays of
	 * animation 14.
	 */
	public void setActivity(final int newActivity) {
		this.activity = newActivity;
		this.remaining = 0;
		if (!this.remote && this.game.visitor != null) {
			this.game.visitor.setActivity(newActivity);
		}
		switch (this.activity) {
		default: {
			this.setState(STATE_ACTIVITY);
			return;
		}
		case 2: {
			this.pendingState = STATE_ACTIVITY;
			if (this.remote) {
				this.target = 110;
			} else {
				this.target = 140;
			}
			this.setState(STATE_MOVING);
			return;
		}
		case 1: {
			if (this.tier != 2) {
				return;
			}
			this.setState(STATE_ACTIVITY);
			return;
		}
		case 3: {
			if (this.tier != 2) {
				return;
			}
			this.countdown = RandomUtil.nextInt(7) + 3;
			this.setState(STATE_ACTIVITY);
			return;
		}
		case 0: {
			if (this.remote) {
				return;
			}
			this.setState(STATE_ACTIVITY);
			return;
		}
		}
	}

	/**
	 * Both roles walk to the fourth marker (remote 30 short of it) and enter the message state on
	 * arrival.
	 */
	public void startMessage(final int code) {
		this.remaining = 0;
		this.messageCode = code;
		this.target = this.game.markers[3];
		if (this.remote) {
			this.target = this.game.markers[3] - 30;
			this.pendingState = STATE_MESSAGE;
			this.setState(STATE_MOVING);
		} else {
			this.pendingState = STATE_MESSAGE;
			this.setState(STATE_MOVING);
		}
	}

	public void resetToIdle() {
		this.remaining = 0;
		this.setState(STATE_IDLE);
		if (!this.remote && this.game.visitor != null) {
			this.game.visitor.resetToIdle();
		}
	}

	/**
	 * Keeps a pending state already queued, else queues relax for arrival.
	 */
	public void moveTo(final int target) {
		this.target = target;
		if (this.pendingState == -1) {
			this.pendingState = STATE_RELAX;
		}
		this.setState(STATE_MOVING);
	}

	public void moveToSafe() {
		this.target = this.game.markers[1];
		if (this.remote) {
			this.target = this.game.markers[1] + 30;
		}
		this.pendingState = STATE_RELAX;
		this.setState(STATE_MOVING);
		if (!this.remote && this.game.visitor != null) {
			this.game.visitor.moveToSafe();
		}
	}

	/**
	 * Tier 2 never gets the alarm.
	 */
	public void enableAlarm() {
		if (this.tier == 2) {
			return;
		}
		this.hasAlarm = true;
	}

	/**
	 * Moves to tier 2 for good: static edgeMargin widens for all instances, cached sprites are
	 * dropped, and a zero-time update reloads the current animation at once without ticking
	 * levels.
	 */
	public void switchToLargeMode() {
		this.hasAlarm = false;
		this.tier = 2;
		this.maxPosition = this.game.levelLimit - 8;
		this.clearSlots();
		CharacterController.edgeMargin = 18;
		this.activeSequence = this.alternateSequence;
		this.update(0L, false);
	}

	/**
	 * Starts move 0 (animation 10), which on finishing returns to relax; it does nothing if that
	 * move is already current.
	 */
	public void resume() {
		this.visible = true;
		if (this.currentMove != 0) {
			this.currentMove = 0;
			this.setState(STATE_ACTION);
			this.game.playEffect(225);
		}
	}

	public void setHunger(final int value) {
		this.hunger = value;
		this.setState(STATE_HUNGER);
	}

	/**
	 * The peak is taken before the floor of 1 is applied. Example: weight 100 plus -300 becomes 1
	 * with peak unchanged.
	 */
	public void addWeight(final int weight) {
		this.weight += weight;
		this.maxWeight = Math.max(this.weight, this.maxWeight);
		this.weight = Math.max(this.weight, 1);
	}

	/**
	 * At the full amount of 255, need 0 gains 16000 thousandths, that is 16 levels on the next
	 * applyVelocities.
	 */
	public void feed(final int amount) {
		this.addVelocity(0, 16000 * amount / 255);
		final int weightGain = 2000 * amount / 255 - 500;
		this.addWeight(weightGain);
		this.resetToIdle();
	}

	/**
	 * At 255, need 1 gains 64 levels and need 5 gains 14500 thousandths.
	 */
	public void play(final int amount) {
		this.addVelocity(1, 64000 * amount / 255);
		this.addVelocity(5, 15000 * amount / 255 - 500);
	}

	public void addVelocity(final int index, final int delta) {
		this.velocities[index] += delta;
	}

	int accumulateTicks(final long elapsedMs, final int tickDurationMs) {
		int result = 0;
		this.fractionalTicks += elapsedMs;
		result = (int) (this.fractionalTicks / tickDurationMs);
		this.fractionalTicks %= tickDurationMs;
		return result;
	}

	/**
	 * Converts a world position to screen x using the game's scroll offset.
	 */
	int offsetX(final int x) {
		return x + this.game.scrollOffset;
	}

	/**
	 * Zero when no sprite is loaded, so callers measuring the sprite's span still get a usable
	 * number.
	 */
	public int getActiveWidth() {
		if (this.activeSlot == -1 || this.slots[this.activeSlot] == null) {
			return 0;
		}
		return this.slots[this.activeSlot].getFrameWidth();
	}

	/**
	 * Stage last computed by stageFor; a change triggers showMessage and applyStage.
	 */
	private int stage = 0;
	private int maxWeight = WEIGHT_MAX;
}
