/*
 * Drives a golf shot from club choice to launch. It keeps a 14-slot club table, an order over
 * those slots sorted by reach, and an aim angle with its cosine/sine vector, and it has the hole
 * screen's ball view preview or launch the shot. setHolding(true) moves the state to charging, and
 * update, called each frame, turns held time into a 0–100 power and chooses the matching animation
 * band. releaseSwing with drain set moves the state to the swing, and the animator this object
 * registers on then reports events to handleShort and handleText, which fire the ball. beginShot
 * must run before any club lookup, because it allocates the table and builds the order.
 */
package unnamed;

import FendaRio.EASports.Mobile;

import javax.microedition.lcdui.Graphics;

public final class SwingController implements TextHandler {
	/**
	 * Swing states; setState and tap move between them, and only the two power states let update
	 * recompute power.
	 */
	private static final byte IDLE = 0;
	private static final byte SWING = 1;
	private static final byte SWING_HOLD = 2;
	private static final byte POWER_CHARGE = 3;
	private static final byte POWER_RELEASE = 4;

	public static final byte STYLE_NONE = 0;
	public static final byte STYLE_WOOD = 1;
	public static final byte STYLE_IRON = 2;
	public static final byte STYLE_PUTT = 3;
	public static final byte STYLE_TAP = 4;

	/**
	 * Holds the cosine of angle at index 0 and the sine at index 1, except after setAimFrom, which
	 * sets the vector first and derives the angle from it.
	 */
	public final int[] aimVector = new int[2];
	public ValuePair[] clubs;
	public int clubIndex;
	/**
	 * Holds a permutation of slot numbers 0–13, longest reach first; clubIndex is a position in
	 * this order, not a slot.
	 */
	public short[] clubOrder = new short[14];
	public int angle;
	public byte swingStyle;
	public Sprite stage;
	public Animator sprite;
	public boolean powerMaxed;
	public int powerPercent;
	/**
	 * Held time added from GameCanvas.frameDelta, kept between 0 and 2000.
	 */
	public long powerTicks;
	public boolean holding;
	public byte state;
	/**
	 * Extra time added to the next animator advance, then cleared by update.
	 */
	public int pendingDelay;
	public int swingPhase;
	/**
	 * Kept so that setSwingStyle reloads the sprite when the golfer changes even if the style does
	 * not.
	 */
	public int lastGolfer = 0;

	public byte prevState;
	public final int[] screenPos = new int[2];
	public HoleScreen game;

	/**
	 * Returns the value initClubs stores from MathUtil.fromDegrees: 20 degrees for slot 0, rising
	 * by 4 per slot to 68 for slot 12, and 5 for slot 13.
	 */
	private int currentClubLoft() {
		return clubs[currentClubSlot()].quinary;
	}

	public final ValuePair currentClub() {
		return clubs[currentClubSlot()];
	}

	public final int currentClubSlot() {
		return clubOrder[clubIndex];
	}

	public SwingController() {
	}

	/**
	 * Aims straight along 90 degrees; clubs stays null until beginShot allocates it.
	 */
	public SwingController(HoleScreen game) {
		this.game = game;
		pendingDelay = 0;
		swingPhase = 3;
		clubIndex = 0;
		swingStyle = STYLE_NONE;
		angle = MathUtil.fromDegrees(90);
		aimVector[1] = MathUtil.sin(angle);
		aimVector[0] = MathUtil.cos(angle);
		powerMaxed = false;
		lastGolfer = this.game.game.gameData.golfer;
	}

	/**
	 * Aim is locked once any power has been charged. Passing true for apply skips the preview.
	 */
	public final void adjustAngle(int delta, boolean apply) {
		if (powerPercent != 0) {
			return;
		}
		angle += delta;
		aimVector[1] = MathUtil.sin(angle);
		aimVector[0] = MathUtil.cos(angle);
		applyAim(apply);
	}

	public final void setAngle(int newAngle, boolean apply) {
		angle = newAngle;
		aimVector[1] = MathUtil.sin(angle);
		aimVector[0] = MathUtil.cos(angle);
		applyAim(apply);
	}

	public final void applyAim(boolean apply) {
		if (apply) {
			return;
		}
		game.ballView.previewShot(clubs[currentClubSlot()], aimVector, currentClubLoft(), game.aimPower);
	}

	/**
	 * The table is allocated only on the first call; clubOrder is reset to 0..13 so that initClubs
	 * sorts from a known start. Course code 1 selects the default table in initClubs.
	 */
	public final int beginShot() {
		if (clubs == null) {
			clubs = new ValuePair[14];
			for (int i = 0; i < 14; i++) {
				clubs[i] = new ValuePair();
			}
		}
		for (short i = 0; i < 14; i++) {
			clubOrder[i] = i;
		}
		initClubs((byte) 1);
		return 100;
	}

	/**
	 * Wraps within positions 0–12, so shifting never reaches position 13. For example, 12 + 1 goes
	 * to 0 and 0 − 1 goes to 12. Does nothing while power is nonzero.
	 */
	public final void shiftClub(int delta) {
		if (powerPercent != 0) {
			return;
		}
		setClubIndex(delta > 0
			? (clubIndex + delta >= 13 ? 0 : clubIndex + delta)
			: (clubIndex + delta < 0 ? 12 : clubIndex + delta));
		applyAim(false);
	}

	/**
	 * Chooses the style from the slot at that position, not from the position itself. Clearing the
	 * lie flag comes first on every change.
	 */
	private void setClubIndex(int index) {
		game.setLieFlag((byte) 0);
		clubIndex = index;
		switch (currentClubSlot()) {
			case 0:
			case 1:
			case 2:
				setSwingStyle(STYLE_WOOD);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				setSwingStyle(STYLE_IRON);
				break;
			case 13:
				// The last slot is only usable on the green
				if (game.ballView.surfaceCode != 3) {
					// Falls back to position 12, whatever slot it holds, and re-enters this method
					// to set that slot's style.
					setClubIndex(12);
					return;
				}
				setSwingStyle(STYLE_PUTT);
				break;
		}
	}

	/**
	 * Surface 3 always takes position 13 and returns 0. Surfaces 5, 6 and 10 limit the search to
	 * positions 0–2; any other surface searches 0–12. The scan runs from the shortest-reach
	 * position toward the longest and stops at the first club that can cover the distance without
	 * exceeding 100 percent.
	 */
	public final int selectClub(int distance, byte surface) {
		int top = 12;
		switch (surface) {
			case 3:
				setClubIndex(13);
				return 0;
			case 5:
			case 6:
			case 10:
				top -= 10;
				break;
			default:
				break;
		}
		int percent = 0;
		for (int slot = top; slot >= 0; slot--) {
			// Expresses the distance as a percentage of this club's reach: for a distance of 150
			// and a reach of 200, the result is 75, so this club is chosen.
			percent = MathUtil.fromFixed(MathUtil.toFixed(distance)) * 100 / clubs[clubOrder[slot]]
				.distance(game.clubIndex);
			if (percent < 100) {
				setClubIndex(slot);
				return percent;
			}
		}
		// Reaching this point means even position 0 gave 100 or more, so the longest club is taken
		// and the figure is capped at 100.
		if (percent >= 100) {
			setClubIndex(0);
			percent = 100;
		}
		return percent;
	}

	/**
	 * Works out power as a percentage of the current club's reach. Above 100, it moves one
	 * position toward longer clubs. Otherwise it tries the next shorter club and switches to it if
	 * that club still covers the power. For example, power 150 against reach 120 gives 125, which
	 * moves to a longer club.
	 */
	public final int evaluateSwing(int power, int target) {
		ValuePair club = currentClub();
		int clubDist = club.distance(target);
		int percent = MathUtil.fromFixed(MathUtil.toFixed(power) * 100) / clubDist;
		if (percent > 100 && clubIndex > 0) {
			// shiftClub ignores the call while powerPercent is nonzero; the club and percentage
			// are then recomputed for the same club.
			shiftClub(-1);
			club = currentClub();
			clubDist = club.distance(target);
			percent = MathUtil.fromFixed(MathUtil.toFixed(power) * 100) / clubDist;
			return percent;
		} else if (clubIndex + 1 <= 12) {
			ValuePair next = clubs[clubOrder[clubIndex + 1]];
			clubDist = next.distance(target);
			int pct = MathUtil.fromFixed(MathUtil.toFixed(power) * 100) / clubDist;
			if (pct <= 100) {
				setClubIndex(clubIndex + 1);
				return pct;
			}
		}
		return percent;
	}

	/**
	 * Maps golfer and style to a sprite file name; any golfer other than 0, or the no-style value,
	 * yields null.
	 */
	private static String spriteFor(int golfer, int style) {
		switch (golfer) {
			case 0:
				switch (style) {
					case STYLE_WOOD:
					case STYLE_IRON:
						return "tw_iron.spr";
					case STYLE_PUTT:
					case STYLE_TAP:
						return "tw_putt.spr";
				}
				break;
		}
		return null;
	}

	/**
	 * Reloads only when the style or the golfer has changed. The old stage is released before the
	 * new one is loaded, and the new one is loaded from a pack path built from the golfer with the
	 * sprite file name appended. Its "0" animator gets this object as a listener and is reset.
	 */
	private void setSwingStyle(byte newStyle) {
		Mobile mobile = Mobile.getInstance();
		if (swingStyle != newStyle || lastGolfer != mobile.gameData.golfer) {
			if (stage != null) {
				if (sprite != null) {
					sprite = null;
				}
				ResourceManager.release(stage);
				stage = null;
			}
			swingStyle = newStyle;
			String ref = spriteFor(mobile.gameData.golfer, newStyle);
			lastGolfer = mobile.gameData.golfer;
			SaveData.buildPackName(mobile.gameData.golfer, (byte) 0);
			SaveData.packName.append(ref);
			if (stage == null) {
				stage = (Sprite) ResourceManager.load(ResourceManager.TYPE_SPRITE,
					SaveData.packName.toString());
			}
			if (sprite == null) {
				sprite = stage.getAnimator("0");
				if (sprite != null) {
					sprite.addListener(this);
					sprite.reset();
				}
			}
		}
	}

	/**
	 * Ignored during the swing animation; pressing enters charging and letting go enters release,
	 * where power decays.
	 */
	public final void setHolding(boolean hold) {
		if (state == SWING) {
			return;
		}
		holding = hold;
		setState(holding ? POWER_CHARGE : POWER_RELEASE);
	}

	/**
	 * Acts only in the charging or hold states with positive power, and only when drain is set.
	 */
	public final void releaseSwing(boolean drain) {
		if (state == POWER_RELEASE || state == SWING || state == IDLE
			|| powerPercent <= 0) {
			return;
		}
		if (drain) {
			if (powerMaxed && powerPercent > 90) {
				// A maxed charge above 90 is replaced by 80 plus the remainder of a random value
				// divided by 10.
				powerPercent = 80 + (MathUtil.random(game.randomSource) % 10);
				powerMaxed = false;
			}
			// At 30 percent or less on surface code 1, the swing is abandoned: the power goes back
			// to decaying and a message box is shown instead.
			if (powerPercent <= 30 && game.ballView.surfaceCode == 1) {
				setHolding(false);
				game.game.messageBox.show(6, 424, 114, 0);
				game.game.canvas.pushScreenAt(game.game.messageBox, 2);
				return;
			}
			setState(SWING);
		}
	}

	/**
	 * Turns held time into a percentage of maxTicks; putting and any unlisted difficulty use 500.
	 * The ticks gain or lose one frame's delta and are capped at 2000, where powerMaxed is set.
	 * The result is scaled through HoleScreen.scaleBySlope in 8-bit fixed point, clamped to 100,
	 * and mapped to a sprite band.
	 */
	private void updatePower(Mobile mobile) {
		int maxTicks = 500;
		if (swingStyle == STYLE_PUTT) {
			maxTicks = 500;
		} else if (mobile.gameData.difficulty == 0) {
			maxTicks = 1700;
		} else if (mobile.gameData.difficulty == 1) {
			maxTicks = 1790;
		} else if (mobile.gameData.difficulty == 2) {
			maxTicks = 1850;
		}
		if (holding) {
			powerTicks += GameCanvas.frameDelta;
			if (powerTicks > 2000L) {
				powerTicks = 2000L;
				powerMaxed = true;
			}
		} else {
			powerTicks -= GameCanvas.frameDelta;
			if (powerTicks < 0L) {
				powerTicks = 0L;
			}
		}
		powerPercent = (int) (powerTicks << 8);
		powerPercent = HoleScreen.scaleBySlope(powerPercent, maxTicks << 8, 8) * 100;
		powerPercent >>= 8;
		if (powerPercent > 100) {
			powerPercent = 100;
		}
		// Falling under 80 percent drops the maxed flag, so a later release cannot apply the
		// reduction to a weak charge.
		if (powerPercent < 80) {
			powerMaxed = false;
		}
		if (sprite == null) {
			return;
		}
		// Wood and iron step through bands about 14 percent wide; putting has only two frames,
		// split at 50.
		switch (swingStyle) {
			case STYLE_WOOD:
			case STYLE_IRON:
				if (powerPercent < 15) {
					sprite.setSequence("0");
				} else if (powerPercent < 30) {
					sprite.setSequence("15");
				} else if (powerPercent < 44) {
					sprite.setSequence("30");
				} else if (powerPercent < 58) {
					sprite.setSequence("44");
				} else if (powerPercent < 72) {
					sprite.setSequence("58");
				} else if (powerPercent < 86) {
					sprite.setSequence("72");
				} else if (powerPercent < 100) {
					sprite.setSequence("86");
				} else {
					sprite.setSequence("100");
				}
				break;
			case STYLE_PUTT:
				if (powerPercent < 50) {
					sprite.setSequence("0");
				} else {
					sprite.setSequence("100");
				}
				break;
		}
	}

	/**
	 * Sets the state directly rather than through setState, so prevState and pendingDelay stay as
	 * they were.
	 */
	public final void tap() {
		setSwingStyle(STYLE_TAP);
		state = SWING;
		if (sprite != null) {
			sprite.setSequence("tap");
		}
	}

	public final void reset() {
		setState(IDLE);
		if (sprite != null) {
			sprite.setSequence("0");
		}
	}

	/**
	 * Does nothing, state included, when no sprite is loaded. Only idle, swing and hold change the
	 * sequence; the power states keep whatever updatePower chose.
	 */
	private void setState(byte newState) {
		if (sprite == null) {
			return;
		}
		prevState = state;
		switch (newState) {
			case IDLE:
				sprite.setSequence("0");
				break;
			case SWING:
				sprite.setSequence("fore");
				break;
			case SWING_HOLD:
				sprite.setSequence("fore_hold");
				break;
		}
		state = newState;
		int newDuration = sprite.getDuration();
		if (prevState == POWER_CHARGE || prevState == POWER_RELEASE) {
			// Skip into the swing animation in proportion to the charged power
			if (state == SWING) {
				// With a duration of 1000 and 1000 held ticks, the delay is 1000 − 500 − 100 =
				// 400; with 2000 ticks it would be −100, which is clamped to 0.
				pendingDelay = (int) (powerTicks * newDuration);
				pendingDelay /= 2000;
				pendingDelay = newDuration - pendingDelay - 100;
			}
		}
		if (pendingDelay < 0) {
			pendingDelay = 0;
		}
	}

	public final void clearIndicator() {
		if (sprite != null) {
			sprite.setSequence("0");
		}
	}

	public final void paint(Graphics graphics) {
		if (sprite != null) {
			sprite.paint(graphics, screenPos[0], screenPos[1]);
		}
	}

	public final void setPointer(int[] pos) {
		if (stage == null) {
			return;
		}
		screenPos[0] = pos[0];
		screenPos[1] = pos[1];
	}

	/**
	 * Called once per frame. A charge that has decayed to zero returns to idle, and the one-off
	 * pendingDelay is spent in this advance.
	 */
	public final void update(Mobile mobile) {
		if (state == POWER_CHARGE || state == POWER_RELEASE) {
			updatePower(mobile);
			if (powerPercent == 0) {
				setState(IDLE);
			}
		}
		if (sprite != null) {
			sprite.advance(pendingDelay + GameCanvas.frameDelta);
		}
		pendingDelay = 0;
	}

	/**
	 * A positive nextPowValue on the hole screen overrides the charged power. Events count only
	 * during the swing: code 11 fires wood and iron shots, and code 3 fires putts and taps. At
	 * full power with vibrationOn equal to 1, the shot log is flushed instead of sent a sound.
	 */
	public final void handleShort(short key) {
		if (game.nextPowValue > 0) {
			powerPercent = game.nextPowValue;
		}
		ValuePair club = currentClub();
		if (state != SWING) {
			return;
		}
		switch (swingStyle) {
			case STYLE_NONE:
				break;
			case STYLE_WOOD:
				if (key == 11) {
					game.ballView.launch(club, aimVector, currentClubLoft(), powerPercent);
					if (powerPercent >= 100) {
						if (game.game.gameData.vibrationOn == 1) {
							game.shotLog.flush();
						} else {
							game.shotLog.send(SoundManager.IRON);
						}
					} else {
						game.shotLog.send(SoundManager.IRON);
					}
				}
				break;
			case STYLE_IRON:
				if (key != 11) {
					break;
				}
				if (powerPercent < 100 || game.game.gameData.vibrationOn != 1) {
					switch (currentClubSlot()) {
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
							game.shotLog.send(SoundManager.IRON);
							break;
						case 9:
						case 10:
						case 11:
						case 12:
							game.shotLog.send(SoundManager.IRON);
							break;
					}
				} else {
					game.shotLog.flush();
				}
				// Iron shots send the log entry before launching, whereas the wood branch launches
				// first.
				game.ballView.launch(club, aimVector, currentClubLoft(), powerPercent);
				break;
			case STYLE_PUTT:
				if (key == 3) {
					game.ballView.launchPutt(100, game.aimHeight);
					game.shotLog.send((byte) 3);
				}
				break;
			case STYLE_TAP:
				if (key == 3) {
					game.ballView.tapPutt();
					game.shotLog.send((byte) 3);
				}
				break;
		}
	}

	/**
	 * An event during the swing parks it in the hold sequence and zeroes the held time; because
	 * the hold state is not a power state, update stops recomputing power.
	 */
	public final void handleText(String text) {
		switch (state) {
			case SWING:
				setState(SWING_HOLD);
				powerTicks = 0L;
				break;
			case POWER_CHARGE:
				break;
		}
	}

	/**
	 * Fills reach values for slots 0–9 from one of three tables chosen by course code. Slots 10–13
	 * and every loft are the same for all courses. clubs must already exist, so beginShot has to
	 * run first.
	 */
	public final void initClubs(byte course) {
		switch (course) {
			case 4:
				clubs[0].tertiary = 1073;
				clubs[0].senary = 763;
				clubs[0].primary = 2816;
				clubs[0].secondary = 2048;

				clubs[1].tertiary = 1211;
				clubs[1].senary = 852;
				clubs[1].primary = 2925;
				clubs[1].secondary = 2106;

				clubs[2].tertiary = 959;
				clubs[2].senary = 788;
				clubs[2].primary = 2764;
				clubs[2].secondary = 2106;

				clubs[3].tertiary = 1294;
				clubs[3].senary = 958;
				clubs[3].primary = 2926;
				clubs[3].secondary = 2195;

				clubs[4].tertiary = 1164;
				clubs[4].senary = 826;
				clubs[4].primary = 2780;
				clubs[4].secondary = 2048;

				clubs[5].tertiary = 1294;
				clubs[5].senary = 916;
				clubs[5].primary = 2633;
				clubs[5].secondary = 1902;

				clubs[6].tertiary = 1608;
				clubs[6].senary = 708;
				clubs[6].primary = 2487;
				clubs[6].secondary = 1756;

				clubs[7].tertiary = 1030;
				clubs[7].senary = 580;
				clubs[7].primary = 2341;
				clubs[7].secondary = 1463;

				clubs[8].tertiary = 988;
				clubs[8].senary = 516;
				clubs[8].primary = 2195;
				clubs[8].secondary = 1317;

				clubs[9].tertiary = 926;
				clubs[9].senary = 350;
				clubs[9].primary = 2048;
				clubs[9].secondary = 1024;
				break;
			case 5:
			case 6:
			case 10:
				clubs[0].tertiary = 76;
				clubs[0].senary = 54;
				clubs[0].primary = 201;
				clubs[0].secondary = 146;

				clubs[1].tertiary = 75;
				clubs[1].senary = 53;
				clubs[1].primary = 182;
				clubs[1].secondary = 131;

				clubs[2].tertiary = 53;
				clubs[2].senary = 43;
				clubs[2].primary = 153;
				clubs[2].secondary = 117;

				clubs[3].tertiary = 431;
				clubs[3].senary = 59;
				clubs[3].primary = 975;
				clubs[3].secondary = 137;

				clubs[4].tertiary = 388;
				clubs[4].senary = 51;
				clubs[4].primary = 926;
				clubs[4].secondary = 128;

				clubs[5].tertiary = 431;
				clubs[5].senary = 57;
				clubs[5].primary = 877;
				clubs[5].secondary = 118;

				clubs[6].tertiary = 536;
				clubs[6].senary = 44;
				clubs[6].primary = 829;
				clubs[6].secondary = 109;

				clubs[7].tertiary = 343;
				clubs[7].senary = 36;
				clubs[7].primary = 780;
				clubs[7].secondary = 91;

				clubs[8].tertiary = 329;
				clubs[8].senary = 32;
				clubs[8].primary = 731;
				clubs[8].secondary = 82;

				clubs[9].tertiary = 308;
				clubs[9].senary = 21;
				clubs[9].primary = 682;
				clubs[9].secondary = 64;
				break;
			default:
				clubs[0].tertiary = 1534;
				clubs[0].senary = 1090;
				clubs[0].primary = 4024;
				clubs[0].secondary = 2926;

				clubs[1].tertiary = 1514;
				clubs[1].senary = 1066;
				clubs[1].primary = 3657;
				clubs[1].secondary = 2633;

				clubs[2].tertiary = 1066;
				clubs[2].senary = 876;
				clubs[2].primary = 3072;
				clubs[2].secondary = 2341;

				clubs[3].tertiary = 1294;
				clubs[3].senary = 958;
				clubs[3].primary = 2926;
				clubs[3].secondary = 2195;

				clubs[4].tertiary = 1164;
				clubs[4].senary = 826;
				clubs[4].primary = 2780;
				clubs[4].secondary = 2048;

				clubs[5].tertiary = 1294;
				clubs[5].senary = 916;
				clubs[5].primary = 2633;
				clubs[5].secondary = 1902;

				clubs[6].tertiary = 1608;
				clubs[6].senary = 708;
				clubs[6].primary = 2487;
				clubs[6].secondary = 1756;

				clubs[7].tertiary = 1030;
				clubs[7].senary = 580;
				clubs[7].primary = 2341;
				clubs[7].secondary = 1463;

				clubs[8].tertiary = 988;
				clubs[8].senary = 516;
				clubs[8].primary = 2195;
				clubs[8].secondary = 1317;

				clubs[9].tertiary = 926;
				clubs[9].senary = 350;
				clubs[9].primary = 2048;
				clubs[9].secondary = 1024;
				break;
		}
		clubs[0].quinary = MathUtil.fromDegrees(20);
		clubs[0].quaternary = 179;
		clubs[1].quinary = MathUtil.fromDegrees(24);
		clubs[1].quaternary = 180;
		clubs[2].quinary = MathUtil.fromDegrees(28);
		clubs[2].quaternary = 181;
		clubs[3].quinary = MathUtil.fromDegrees(32);
		clubs[3].quaternary = 182;
		clubs[4].quinary = MathUtil.fromDegrees(36);
		clubs[4].quaternary = 183;
		clubs[5].quinary = MathUtil.fromDegrees(40);
		clubs[5].quaternary = 184;
		clubs[6].quinary = MathUtil.fromDegrees(44);
		clubs[6].quaternary = 185;
		clubs[7].quinary = MathUtil.fromDegrees(48);
		clubs[7].quaternary = 186;
		clubs[8].quinary = MathUtil.fromDegrees(52);
		clubs[8].quaternary = 187;
		clubs[9].quinary = MathUtil.fromDegrees(56);
		clubs[9].quaternary = 188;
		clubs[10].quinary = MathUtil.fromDegrees(60);
		clubs[10].tertiary = 850;
		clubs[10].senary = 172;
		clubs[10].primary = 1902;
		clubs[10].secondary = 732;
		clubs[10].quaternary = 189;
		clubs[11].quinary = MathUtil.fromDegrees(64);
		clubs[11].tertiary = 1452;
		clubs[11].senary = 318;
		clubs[11].primary = 1682;
		clubs[11].secondary = 439;
		clubs[11].quaternary = 190;
		clubs[12].quinary = MathUtil.fromDegrees(68);
		clubs[12].tertiary = 356;
		clubs[12].senary = -224;
		clubs[12].primary = 1463;
		clubs[12].secondary = 219;
		clubs[12].quaternary = 191;
		clubs[13].quinary = MathUtil.fromDegrees(5);
		clubs[13].tertiary = 0;
		clubs[13].senary = 0;
		clubs[13].primary = 0;
		clubs[13].secondary = 0;
		clubs[13].quaternary = 192;
		// The distances compared in the sort are taken at this scaled value from the hole screen.
		int teeDistance = HoleScreen.mulShift8(game.clubIndex, game.distanceScale);
		// Order the club slots by reach for the current distance, longest first
		for (int i = 0; i < 14; i++) {
			// Swaps whenever a later slot reaches farther, which leaves the order descending;
			// equal reaches may change places.
			for (int j = i + 1; j < 14; j++) {
				if (clubs[clubOrder[i]].distance(teeDistance) < clubs[clubOrder[j]]
					.distance(teeDistance)) {
					short temp = clubOrder[i];
					clubOrder[i] = clubOrder[j];
					clubOrder[j] = temp;
				}
			}
		}

	}

	/**
	 * Sets the vector first and then derives the angle from it, the reverse of setAngle; the
	 * preview is always requested.
	 */
	public final void setAimFrom(int[] pos) {
		MathUtil.setDirection(aimVector, pos);
		angle = MathUtil.atan2(aimVector[0], aimVector[1]);
		applyAim(false);
	}
}
