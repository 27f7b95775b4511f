final class Racer {
	int spriteSet;
	boolean hasSecondSlot;
	Sprite bodySprite;
	short[][] frameTable = new short[12][];
	int kind;
	int phase;
	int variant;
	int[] vec;
	int health;
	int level2;
	int level3;
	int caps;
	int animFrame;
	int decoration;
	int accumulator2;
	int level;
	int pow;
	int direction;
	int tilt;
	private int anchorX;
	int tickCount;
	int boosted;
	int index;
	int posX;
	int speed;
	int group;
	int track;
	int offset;
	int facing;
	private int lastState;
	private int angle;
	private int fade;
	int barValue;
	boolean dead;
	private boolean facingLeft;
	int effectTimer;
	boolean effectOn;
	int aiState;
	private int currentFrame;
	int animState;
	private static int mapMinX;
	private static int bonusCode;
	static int barWidth;
	private static int iconFrame;
	static int labelWidth;
	private static int labelHeight;
	int rank;
	static Sprite bodyFrames = null;
	static Sprite dirSprite = null;
	static Sprite hudFrames = null;
	int drawFlags;
	int extraFlags;
	// Colour pairs; the last one is used to draw the trail
	private static int[][] colorPairs = {
		{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}
	};
	private static int[] healthValue = new int[5];
	private static int[] healthMax = new int[5];
	private static int[] healthX = new int[5];
	private static int[] healthY = new int[5];

	final void draw2() {
		switch (kind) {
			case 0: {
				int x = offset;
				int y = facing;
				if (barWidth > 0) {
					drawScaled(Game.sprites[0], 0, x, y, 0, Tuning.fortyPercentB - barWidth, Tuning.fortyPercentB);
				}
				y += bonusCode;
				int lean = animState;
				int frame = lean + 4;
				// A lean against the current mapMinX direction is cancelled and stored back into
				// animState, so drawing changes state.
				if (animState == 1 && mapMinX == -1 || animState == -1 && mapMinX == 1) {
					animState = 0;
					frame = 4;
					lean = 0;
				}
				int overlayFrame = lean + 4;
				int distance = anchorX - Game.cameraX;
				if (distance < 0) {
					distance = -distance;
				}
				// Steering overlay while a turn key is held
				if (!hasSecondSlot && boosted != 0 && distance == Geometry.cellHeight) {
					if ((Game.isKeyDown(Game.keyLeft) || Game.leftTouched) && boosted == -1) {
						overlayFrame = 9;
					} else if ((Game.isKeyDown(Game.keyRight) || Game.rightTouched) && boosted == 1) {
						overlayFrame = 11;
					} else if ((Game.isKeyDown(Game.keyLeft) || Game.leftTouched) && boosted == 1) {
						overlayFrame = 12;
					} else if ((Game.isKeyDown(Game.keyRight) || Game.rightTouched) && boosted == -1) {
						overlayFrame = 10;
					}
				}
				drawFrames(extraFlags, x, y);
				if (Game.gameState == 33) {
					int raceFrame = 0;
					if (Game.player.dead) {
						raceFrame = posX > 0 ? 2 : 1;
					}
					Game.sprites[96].paintFrame(Game.graphics, raceFrame, x, y, 0, 0, 0);
				}
				if (dead) {
					drawRaceOverlay(x, y);
					drawDeath(x, y + bonusCode);
					// The bar shows only in the last third of doubleUnit. Its value, doubleUnit -
					// barValue, shrinks from a third of doubleUnit toward zero.
					if (barValue > Tuning.doubleUnit - Tuning.doubleUnit / 3) {
						drawScaled(Game.sprites[1], 6, x, y, 0, Tuning.doubleUnit - barValue, Tuning.doubleUnit / 3);
					}
				} else {
					if (Game.options[3] == 0 && group == 0) {
						Game.sprites[5].paintFrame(Game.graphics, frame + 74, x, y, 0, 0, 0);
					}
					drawRaceOverlay(x, y);
					// Runs on every draw, so lastState moves by bonusCode each frame this branch
					// is taken.
					lastState += bonusCode;
					hudFrames.paintFrame(Game.graphics, frame + (hasSecondSlot ? 9 : 0), x, lastState, 0, 0, 0);
					if (hasSecondSlot && effectOn && frame != 4) {
						effectTimer = 0;
					}
					// Alternates 0 and 1 on successive frames. It stays 0 while accumulator2 is
					// zero or the HUD is hidden.
					int flash = Game.frameCounter & 1;
					if (accumulator2 == 0 || Game.noHud) {
						flash = 0;
					}
					bodySprite.setFrame(caps);
					bodyFrames.setFrame(animFrame);
					if (Game.showBodies && fade != 100) {
						if (effectOn && frame == 4 && !Game.paused) {
							// The body below is then drawn with frame 11 as well, not only the
							// HUD.
							frame = 11;
							hudFrames.drawAlpha(Game.graphics, 11, x, lastState, 0, fade);
						} else {
							hudFrames.drawAlpha(Game.graphics, frame + (hasSecondSlot ? 9 : 0), x, lastState, 0, fade);
						}
						bodySprite.drawAlpha(Game.graphics, frame, x, y, 0, fade);
						bodyFrames.paintBlend(Game.graphics, overlayFrame, flash, x, y, 0, fade);
					} else {
						bodySprite.paintFrame(Game.graphics, frame, x, y, 0, 0, 0);
						bodyFrames.paintSubFrame(Game.graphics, overlayFrame, flash, x, y, 0, 0, 0);
					}
					if (decoration == 0) {
						if (Game.showBodies && fade != 100) {
							Game.sprites[Game.racerConfig[spriteSet][6]].drawAlpha(Game.graphics, frame, x, y, 0, fade);
						} else {
							Game.sprites[Game.racerConfig[spriteSet][6]].paintFrame(Game.graphics, frame, x, y, 0, 0, 0);
						}
					}
				}
				drawFrames(drawFlags, x, y);
				if (iconFrame >= 0) {
					drawScaled(dirSprite, iconFrame, x, y, 0, labelWidth, labelHeight);
				}
				return;
			}
			case 1: {
				int x = offset;
				int y = facing;
				int scale = angle;
				int spriteIndex = Game.racerConfig[spriteSet][4];
				if (dead) {
					drawDeath(x, y);
				} else {
					// A negative segment leaves this block early and skips the hasSecondSlot
					// override. The drawing step below wraps the same segment by trackLength
					// instead.
					updateAi: {
						if (scale < Tuning.compositeWeight) {
							aiState = 4;
						} else {
							int segment = index - Game.trackAngleBase[0];
							if (segment < 0) {
								break updateAi;
							}
							int dx = Game.trackAngle[segment] - Game.viewX;
							int dz = posX - Game.player.posX;
							if (Math.abs(dx) < Tuning.angleDegrees) {
								// The facing threshold widens with track segment. Segment 10 needs
								// |dz| of at least 800.
								if (Math.abs(dz) < 600 + segment * 20) {
									aiState = 4;
								} else {
									aiState = 4;
									animState = dz < 0 ? 1 : -1;
								}
							} else {
								aiState = 4;
								animState = dx < 0 ? 1 : -1;
							}
						}
						if (hasSecondSlot) {
							aiState = 4;
						}
					}
					drawFrames(extraFlags, offset, facing);
					int frame = 4;
					boolean mirrored = false;
					if (scale >= Tuning.compositeWeight) {
						int segment = index - Game.trackAngleBase[0];
						if (segment < 0) {
							segment += Game.segmentCount;
						}
						int dx = Game.trackAngle[segment] - Game.viewX;
						int dz = posX - Game.player.posX;
						if (Math.abs(dx) < Tuning.angleDegrees) {
							if (Math.abs(dz) >= 600 + segment * 20) {
								frame = 0;
								mirrored = dz < 0;
							} else {
								frame = 4;
								mirrored = false;
							}
						} else {
							frame = 0;
							mirrored = dx < 0;
						}
					}
					if (hasSecondSlot) {
						Game.drawFrame(SpriteIds.shadowAlt, scale, x, lastState, mirrored ? 1 : 0);
					} else {
						Game.drawFrame(SpriteIds.shadow, scale, x, lastState, mirrored ? 2 : 0);
					}
					Game.drawFrame(spriteSet, scale, x, y, mirrored ? 2 : 0);
					if (Game.gameMode != 9) {
						int height = Game.sprites[spriteIndex].frameOffset(frame);
						// The label is shown when rank is at most two below the player's rank, or
						// when the racer is on another track and the player's track is nonzero.
						if (rank - Game.player.rank >= -2 || track != Game.player.track && Game.player.track != 0) {
							// The label sits above the scaled frame height plus 23 pixels. Height
							// 40 at scale 4096 puts it at y - 63.
							int labelY = y - (height * scale + 2048 >> 12) - 23;
							if (Game.gameMode != 2 && Game.gameMode != 3) {
								Game.drawNumber(Game.sprites[55], 8, rank, x - 5, labelY);
							} else {
								int markFrame = 17;
								if (Game.gameMode == 8) {
									markFrame = variant == 0 ? 17 : 16;
								}
								Game.sprites[55].paintFrame(Game.graphics, markFrame, x - 8, labelY, 0, 0, 0);
							}
						}
					}
					drawFrames(drawFlags, offset, facing);
				}
				if (!Game.paused && (Game.gameMode == 3 || Game.gameMode == 2)) {
					drawAim(x, y, scale);
				}
				return;
			}
			case 2: {
				int x = offset;
				int y = facing;
				int scale = angle;
				if (dead) {
					drawDeath(x, y);
					return;
				}
				int frameId = SpriteIds.alienRight;
				if (direction < 0) {
					frameId = SpriteIds.alienLeft;
				}
				Game.drawFrame(frameId, scale, x, y, 0);
				return;
			}
			case 3: {
				int x = offset;
				int y = facing;
				int scale = angle;
				if (dead) {
					drawDeath(x, y);
					return;
				}
				Game.drawFrame(SpriteIds.shadow, scale, x, y, 0);
				Game.drawFrame(SpriteIds.bulletBody, scale, x, y, 0);
				Game.drawFrame(SpriteIds.bulletFlame, scale, x + 2, y, 0);
				if (!Game.paused) {
					drawAim(x, y, scale);
				}
				return;
			}
			case 4: {
				int x = offset;
				int y = facing;
				int scale = angle;
				if (phase == 0) {
					// Alpha is 1.25 × scale as a percentage of 4096. Scale 4096 gives (5120 × 100
					// + 2048) >> 12 = 125.
					Game.sprites[31].drawAlpha(Game.graphics, 0, x, y, 0, 100 * ((scale >> 2) + scale) + 2048 >> 12);
					int height = Game.sprites[31].frameOffset(0);
					int labelY = y - (height * scale + 2048 >> 12) - 23;
					Game.sprites[55].paintFrame(Game.graphics, 18, x - 8, labelY, 0, 0, 0);
					return;
				}
				if (phase == 2 && barValue > 0) {
					drawScaled(Game.sprites[1], 13, x, y, posX > 0 ? 0 : 1, Tuning.explodeLength - barValue, Tuning.explodeLength);
				}
				return;
			}
			case 6:
				return;
			default:
				new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:").append(kind);
				return;
		}
	}

	// Draws the layer of a frame matching value/max; returns true when clamped to the last layer
	private static boolean drawScaled(Sprite sprite, int frame, int x, int y, int transform, int value, int max) {
		boolean onTop = false;
		int layerCount = sprite.frameLength(frame);
		// Picks the layer in proportion to value/max. With 5 layers, value 3 and max 10 this gives
		// layer 1; value equal to max gives 5, which is clamped to 4 and reported as on top. A max
		// of zero throws ArithmeticException.
		int layer = value * layerCount / max;
		if (layer > layerCount - 1) {
			layer = layerCount - 1;
			onTop = true;
		}
		sprite.paintSubFrame(Game.graphics, frame, layer, x, y, transform, 0, 0);
		return onTop;
	}

	private final void drawRaceOverlay(int x, int y) {
		if (Game.gameState == 33) {
			int sprNo = 3;
			if (Game.player.dead) {
				sprNo = posX > 0 ? 5 : 4;
			}
			Game.sprites[96].paintFrame(Game.graphics, sprNo, x, y, 0, 0, 0);
		}
	}

	private final void drawHealthBars(int x, int y) {
		for (int i = 0; i < 5; i++) {
			if (healthValue[i] > 0) {
				int maxScale = Tuning.doubleHalfScale;
				// Remaining fraction of the bar in 4096ths. With max 100 and value 25 this is (75
				// << 12) / 100 = 3072, about 0.75.
				int progress = (healthMax[i] - healthValue[i] << 12) / healthMax[i];
				int minScale = Tuning.halfOfScale;
				int spread = (maxScale - Tuning.halfOfScale) * progress;
				int zoom = Game.scaleUnit + Math.abs(Game.sin(Game.quarterTurn - (anchorX - Game.cameraX))) * 3;
				// "+ 2048 >> 12" parses as (a + 2048) >> 12, so a product of 4096-based
				// fixed-point values rounds to the nearest unit. For example, 6144 gives 2.
				int barScale = minScale + (spread * (zoom + 2048 >> 12) + 2048 >> 12);
				// Parabolic lift of the bar over its lifetime
				int curve = (int) ((long) progress * (progress - Tuning.seventyPercentB) + 2048 >> 12);
				// Doubles, divides, adds one and halves, so the division by scaleUnit rounds to
				// nearest instead of truncating.
				int parabola = (int) (((long) curve << 12 << 1) / Game.scaleUnit + 1L) >> 1;
				int lift = -(int) ((long) parabola * Tuning.fiftyPercentB + 2048 >> 12);
				int rise = lift + 2048 >> 12;
				int pitch = Game.viewPitch;
				int drift = rise * Game.sin(Game.quarterTurn - pitch) / Game.sin(Game.viewPitch);
				int percent = barScale * 100 + 2048 >> 12;
				Game.sprites[5].drawAlpha(Game.graphics, 0, healthX[i] + x + drift, healthY[i] + y + rise, 0, percent);
			}
		}
	}

	private void drawDeath(int x, int y) {
		int frame = -1;
		int overlayFrame = -1;
		boolean drawShadow = false;
		boolean useBody;
		// Death has three stages, chosen by barValue: above ninetyPercentA, above seventyOfL (only
		// without a second slot), and the rest. For kinds with no case, frame stays -1.
		if (barValue > Tuning.ninetyPercentA) {
			useBody = true;
			if (kind == 0) {
				frame = 0;
				overlayFrame = 0;
			} else if (kind == 1) {
				frame = 0;
				drawShadow = true;
			} else if (kind == 3) {
				frame = 2;
				drawShadow = true;
			} else if (kind == 2) {
				useBody = false;
			}
		} else if (barValue > Tuning.seventyOfL && !hasSecondSlot) {
			if (kind == 0) {
				frame = 27;
				overlayFrame = 13;
			} else if (kind == 1) {
				frame = 27;
			} else if (kind == 3) {
				frame = 27;
			}
			useBody = false;
		} else {
			useBody = true;
			if (kind == 0) {
				frame = 9;
				overlayFrame = 13;
			} else if (kind == 1) {
				frame = 9;
			} else if (kind == 3) {
				frame = 9;
			} else if (kind == 2) {
				useBody = false;
			}
		}
		currentFrame = frame;
		// A racer not facing left is drawn with transform 1.
		int transform = facingLeft ? 0 : 1;
		if (bodySprite != null && caps >= 0) {
			bodySprite.setFrame(caps);
		}
		if (useBody) {
			if (kind == 0) {
				bodySprite.paintFrame(Game.graphics, frame, x, y, transform, 0, 0);
				if (!hasSecondSlot || frame != 9) {
					int layers = bodySprite.layerCount(frame);
					// Keeps the low flag bit of the frame's last layer and merges it with the
					// facing transform.
					int overlayTransform = bodySprite.layerFlags(frame, layers - 1) & 1 | transform;
					if (!hasSecondSlot && frame == 9 && posX <= 0) {
						overlayTransform = 0;
					}
					int flash = Game.frameCounter & 1;
					if (accumulator2 == 0) {
						flash = 0;
					}
					bodyFrames.setFrame(animFrame);
					bodyFrames.paintSubFrame(Game.graphics, overlayFrame, flash, x, y, overlayTransform, 0, 0);
				}
			}
			if (kind == 1) {
				if (drawShadow) {
					if (hasSecondSlot) {
						Game.drawFrame(SpriteIds.deadShadowAlt, angle, x, lastState, transform);
					} else {
						Game.drawFrame(SpriteIds.deadShadow, angle, x, lastState, transform);
					}
				}
				if (!hasSecondSlot) {
					Game.drawFrame(SpriteIds.wreck, angle, x, y, transform);
					return;
				}
				bodySprite.paintFrame(Game.graphics, 9, x, y, transform, 0, 0);
				return;
			}
			if (kind == 3) {
				if (drawShadow) {
					if (hasSecondSlot) {
						Game.drawFrame(SpriteIds.deadShadowAlt, angle, x, lastState, transform);
					} else {
						Game.drawFrame(SpriteIds.deadShadow, angle, x, lastState, transform);
					}
				}
				Game.drawFrame(SpriteIds.wreck, angle, x, y, transform);
				return;
			}
			if (kind == 2) {
				Game.drawFrame(SpriteIds.wreck, angle, x, y, transform);
				return;
			}
		} else {
			if (kind == 0) {
				dirSprite.paintFrame(Game.graphics, frame, x, y, transform, 0, 0);
				return;
			}
			if (!hasSecondSlot && (kind == 1 || kind == 2)) {
				Game.drawFrame(SpriteIds.wreck, angle, x, y, transform);
				return;
			}
			if (hasSecondSlot) {
				bodySprite.paintFrame(Game.graphics, 9, x, y, transform, 0, 0);
				return;
			}
			if (kind == 3) {
				Game.drawFrame(SpriteIds.wreck, angle, x, y, transform);
			}
		}
	}

	// Marker pointing at an off-screen or distant racer
	private void drawAim(int x, int y, int scale) {
		if (kind != 3 && kind != 1) {
			return;
		}
		int distance = distanceTo(Game.player);
		if (kind == 1) {
			Game.graphics.setColor(16711680);
		} else if (kind == 3) {
			Game.graphics.setColor(255);
		}
		if (!Game.debugOff && Game.gameState != 33) {
			// Between -300 and 1000, a racer past the screen edge gets a fixed triangle at the
			// right or left border. At -300 or below, the triangle is placed at the racer's
			// projected x instead.
			if (distance > -300) {
				if (distance < 1000) {
					if (x >= Geometry.canvasWidth) {
						Game.fillTriangle(788, Layout.scrollStep + 6, 788, Layout.scrollStep - 6, 800, Layout.scrollStep);
						return;
					}
					if (x <= 0) {
						Game.fillTriangle(12, Layout.scrollStep + 6, 12, Layout.scrollStep - 6, 0, Layout.scrollStep);
					}
				}
				return;
			}
			// Positions are rescaled only above twice scaleUnit. Below that, x is used as given.
			if (scale > Game.scaleUnit << 1) {
				// project onto the screen
				x = (x << 13) / scale;
			}
			Game.fillTriangle(x, Geometry.canvasHalf, x + 6, Geometry.canvasHalf - 6, x - 6, Geometry.canvasHalf - 6);
		}
	}

	private final void drawTrail(int x, int y) {
		int pitch = -tilt;
		int dx = x - offset;
		// Slant of the trail, from the tilt angle and half of the horizontal offset from the
		// racer.
		int lean = 50 * Game.sin(Game.quarterTurn - pitch) / Game.sin(pitch) + (dx >> 1);
		Game.graphics.setColor(colorPairs[2][0]);
		// Eight one-pixel lines from x - 4 to x + 3 fill the trail. The two lines below then
		// outline its edges at x ± 4 in the second colour.
		for (int i = -4; i < 4; i++) {
			Game.drawLine(Game.graphics, x + i, y, x + i + lean, y + 110);
		}
		Game.graphics.setColor(colorPairs[2][1]);
		Game.drawLine(Game.graphics, x - 4, y, x - 4 + lean, y + 110);
		Game.drawLine(Game.graphics, x + 4, y, x + 4 + lean, y + 110);
	}
}
