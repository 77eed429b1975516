/*
 * Models one board cell's block and the piece it becomes after spawn: a fixed-point position, a
 * kind that picks a sprite sheet, and a state from 0 to 4 that sets its speeds and animation. The
 * first constructor call after initialized is set fills static tuning from QuadraPop's theme and
 * screen flags, and setState copies that tuning into per-monster speeds and step lengths. draw
 * both renders and advances the animation: it counts draws per frame and frames per state, and
 * changes state when the frames run out. It then clips to the board edges measured from QuadraPop
 * images and draws one column of a sprite strip. speedX and speedY are set here but never added to
 * the position by this class.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import eltanor.QuadraPop;

public final class Monster {
    public boolean alive;
    /**
     * Decides getType: true gives 0, false gives 1; setType changes it without touching kind.
     */
    private boolean plain;
    public int kind;
    /**
     * Read only in theme 0 for kinds 0 to 4, where a non-zero value picks overlay column
     * neighborMask-1.
     */
    public int neighborMask;
    // positions are kept in fixed point, 5 fractional bits
    private int posX;
    /**
     * Also fixed point; getY and setY convert to and from whole pixels.
     */
    public int posY;
    /**
     * Set by spawn; once true, draw uses images 5 and 6 instead of the kind sheets.
     */
    public boolean popped;
    /**
     * Static tuning shared by all monsters: idleFrames and activeFrames are frames per state,
     * stepSize is the starting stepLength, and baseSpread is the base stepLength chosen in state
     * 2.
     */
    private static short idleFrames = 0;
    private static short activeFrames = 0;
    private static short stepSize = 0;
    private static short baseSpread = 0;
    /**
     * Set only in setState; nothing in this class applies them to posX or posY.
     */
    public int speedX = 0;
    public int speedY = 0;
    private static int speedBase = 0;
    private static int spreadRange = 0;
    /**
     * Read only by draw, where a dropping theme-0 monster never leaves state 0 for state 1.
     */
    public boolean dropping = true;
    /**
     * Frames in the current state's strip; it is also the stride used to reach a state's first
     * column in the kind sheets.
     */
    public int frameDelay;
    /**
     * A frame is shown for stepLength+1 draw calls before frameTick moves on.
     */
    private int stepLength;
    public int stepIndex = 0;
    public int frameTick = 0;
    public int state = 0;
    public static boolean initialized = true;


    public Monster(int typeId, int mask) {
        int spread;
        // Static tuning is filled in by the first Monster built after each construction of the
        // MIDlet, which sets initialized again, so it follows that run's theme and screen size.
        if (initialized) {
            if (QuadraPop.theme == 0) {
                idleFrames = 8;
                activeFrames = 4;
                stepSize = 4;
                baseSpread = 2;
                if (QuadraPop.tinyScreen || QuadraPop.smallScreen) {
                    speedBase = 40;
                    spread = 20;
                } else if (QuadraPop.mediumScreen || QuadraPop.shortScreen) {
                    speedBase = 66;
                    spread = 33;
                } else {
                    speedBase = 100;
                    spread = 50;
                }
            } else if (QuadraPop.theme == 1) {
                idleFrames = 16;
                activeFrames = 12;
                stepSize = 2;
                baseSpread = 1;
                if (QuadraPop.tinyScreen || QuadraPop.smallScreen) {
                    speedBase = 20;
                    spread = 15;
                } else if (QuadraPop.mediumScreen || QuadraPop.shortScreen) {
                    speedBase = 33;
                    spread = 25;
                } else {
                    speedBase = 50;
                    spread = 37;
                }
            } else if (QuadraPop.theme == 2) {
                idleFrames = 16;
                activeFrames = 12;
                stepSize = 2;
                baseSpread = 1;
                if (QuadraPop.tinyScreen || QuadraPop.smallScreen) {
                    speedBase = 0;
                    spread = 5;
                } else if (QuadraPop.mediumScreen || QuadraPop.shortScreen) {
                    speedBase = 0;
                    spread = 8;
                } else {
                    speedBase = 0;
                    spread = 13;
                }
            } else {
                idleFrames = 16;
                activeFrames = 12;
                stepSize = 2;
                baseSpread = 1;
                if (QuadraPop.mediumScreen || QuadraPop.shortScreen) {
                    speedBase = 0;
                } else {
                    speedBase = 0;
                }
                spread = 0;
            }
            spreadRange = spread;
            initialized = false;
        }
        // state starts at 0 from its initializer, so every new monster uses the idle frame count.
        frameDelay = idleFrames;
        stepLength = stepSize;
        // Spawn coordinates are whole pixels and are shifted into fixed point.
        posX = QuadraPop.spawnX << 5;
        posY = QuadraPop.spawnY << 5;
        // Type 0 is a plain block of a random kind, which getType reports as 0. Any other type
        // is kind 5 with type 1.
        if (typeId == 0) {
            plain = true;
            chooseKind();
        } else {
            plain = false;
            kind = 5;
        }
        neighborMask = mask;
        alive = true;
        popped = false;
    }

    /**
     * Returns the spawn row in whole pixels; being static, it does not depend on any monster.
     */
    public static int getHeightLimit() {
        return QuadraPop.spawnY;
    }

    /**
     * Takes whole pixels, so any fractional part of posX is dropped; setX(10) stores 320.
     */
    public final void setX(int v) {
        posX = (v << 5);
    }

    /**
     * Arithmetic shift floors: after setX(10) and shiftX(31), getX is still 10, and one more unit
     * makes it 11.
     */
    public final int getX() {
        return (posX >> 5);
    }

    public final int getY() {
        return (posY >> 5);
    }

    public final void setY(int v) {
        posY = (v << 5);
    }

    public final int getType() {
        return plain ? 0 : 1;
    }

    /**
     * Moves one whole cell and keeps any fractional part.
     */
    public final void moveLeft() {
        posX -= (QuadraPop.blockSize << 5);
    }

    public final void moveRight() {
        posX += (QuadraPop.blockSize << 5);
    }

    public final void moveUp() {
        posY -= (QuadraPop.blockSize << 5);
    }

    public final void moveDown() {
        posY += (QuadraPop.blockSize << 5);
    }

    /**
     * dy is in raw 1/32-pixel units: shiftY(16) moves half a pixel, shown by getY only once posY
     * crosses a multiple of 32.
     */
    public final void shiftY(int dy) {
        posY += dy;
    }

    public final void shiftX(int dx) {
        posX += dx;
    }

    /**
     * Rolls 0 to 3 map to the same kinds; any other roll gives kind 4. Kind 5 is never chosen
     * here.
     */
    private void chooseKind() {
        int roll = QuadraPop.randomInt(4);
        if (roll == 0) {
            kind = 0;
        } else {
            if (roll == 1) {
                kind = 1;
            } else {
                if (roll == 2) {
                    kind = 2;
                } else {
                    if (roll == 3) {
                        kind = 3;
                    } else kind = 4;
                }
            }
        }
    }

    /**
     * Only state 2 randomises speeds and stepLength; the other states keep whatever stepLength and
     * speeds they had.
     */
    public final void setState(int newState) {
        int rnd = 0;

        state = newState;
        if (state == 2) {
            frameDelay = activeFrames;
            if (QuadraPop.theme == 0) {
                // Theme 0 moves only up. With spreadRange 50 and rnd 20: speedY = -(100+20) =
                // -120, and since 20 is at least 16 but below 25, stepLength = baseSpread = 2.
                rnd = QuadraPop.randomInt(spreadRange);
                speedY = -(speedBase + rnd);
                if (rnd < spreadRange / 3) {
                    stepLength = baseSpread - 1;
                } else if (rnd < spreadRange / 2) {
                    stepLength = baseSpread;
                } else {
                    stepLength = baseSpread + 1;
                }
                speedX = 0;
                frameTick = 0;
                // Starting stepIndex at a remainder shortens the first frame: rnd 20 with
                // stepLength 2 gives 0, while rnd 21 gives 1.
                stepIndex = rnd % stepLength;
            } else if (QuadraPop.theme == 1) {
                rnd = QuadraPop.randomInt(spreadRange);
                // speedX is positive when randomInt(1) returns 0 and negative otherwise; speedY
                // uses the same sign rule with its size drawn from randomInt(speedBase +
                // spreadRange).
                if (QuadraPop.randomInt(1) == 0) speedX = speedBase + rnd;
                else speedX = -(speedBase + rnd);
                if (rnd < spreadRange / 2) stepLength = baseSpread;
                else stepLength = baseSpread + 1;
                if (QuadraPop.randomInt(1) == 0) speedY = QuadraPop.randomInt(speedBase + spreadRange);
                else speedY = -QuadraPop.randomInt(speedBase + spreadRange);
                frameTick = 0;
                stepIndex = rnd % stepLength;
            } else {
                // Other themes give no motion; only the frame pace is randomised, around
                // baseSpread 1.
                stepLength = baseSpread + QuadraPop.randomInt(2);
                speedY = 0;
                speedX = 0;
                frameTick = 0;
                stepIndex = 0;
            }
        } else {
            // State 4 stops all motion and animation. A popped monster in state 4 is not drawn at
            // all.
            if (state == 4) {
                // With frameDelay and stepLength both 0, each later draw reaches the transition
                // check at once, so state 4 goes through that branch on every draw.
                frameDelay = 0;
                speedX = 0;
                speedY = 0;
                stepLength = 0;
                frameTick = 0;
                stepIndex = 0;
            } else {
                // States 0, 1 and 3 reset only the frame count, so state 3 entered from state 2
                // keeps the speeds and stepLength from state 2.
                frameDelay = idleFrames;
            }
        }
    }

    public final void spawn() {
        // The monster takes the first free slot of the 60 particle slots. When all are taken it is
        // not registered, but it still pops and enters state 2.
        for (int slot = 0; slot < 60; slot++) {
            if (QuadraPop.particles[slot] == null) {
                QuadraPop.particles[slot] = this;
                break;
            }
        }
        popped = true;
        setState(2);
    }

    /**
     * Leaves kind unchanged, so a kind-5 monster given type 0 still draws images[4].
     */
    public final void setType(int type) {
        if (type == 0) plain = true;
        else plain = false;
    }

    /**
     * Each call is one animation tick, so calling draw more often speeds the animation up. The
     * clip set on gc is left in place when draw returns.
     */
    public final void draw(Graphics gc) {
        int rightBound = 0;
        int drawX = 0;
        int drawY = 0;
        int clipPosX = 0;
        int clipPosY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int bottomBound = 0;
        int leftBound = 0;
        drawX = getX();
        drawY = getY();
        clipPosX = drawX;
        clipPosY = drawY;
        // By default the clip is one cell at the monster's whole-pixel position.
        clipWidth = clipHeight = QuadraPop.blockSize;
        // In themes 2 and 3 the state-2 sprite is larger than a cell and is centred on it. With
        // blockSize 16 and a 32 px sprite, it is shifted 16-8 = 8 px left and up.
        if (((QuadraPop.theme == 2) || (QuadraPop.theme == 3)) && (state == 2)) {
            clipWidth = QuadraPop.images[6].getHeight();
            clipHeight = clipWidth;
            drawX -= (clipWidth >> 1) - (QuadraPop.blockSize >> 1);
            drawY -= (clipHeight >> 1) - (QuadraPop.blockSize >> 1);
            clipPosX = drawX;
            clipPosY = drawY;
        }
        // With stepLength 2, stepIndex goes 0, 1, 2; the third call finds 2 >= 2, bumps frameTick
        // and resets stepIndex, so frameTick rises every 3 draws.
        if (stepIndex >= stepLength) {
            frameTick++;
            if (frameTick >= frameDelay) {
                // When frameTick reaches frameDelay the state moves on. State 2 goes to 3 in theme
                // 0 and to 4 otherwise. State 3 restarts itself, and state 1 returns to 0. In
                // theme 0, a non-dropping state 0 may move to 1 when randomInt(10) returns 0.
                if (state == 2) {
                    if (QuadraPop.theme == 0) setState(3);
                    else setState(4);
                } else if (state == 3) setState(3);
                else if (state == 1) setState(0);
                else
                    if ((QuadraPop.theme == 0) && (dropping == false) && (QuadraPop.randomInt(10) == 0)) setState(1);
                // Reset after every check that reaches frameDelay, including when the state does
                // not change.
                frameTick = 0;
            }
            stepIndex = 0;
        } else {
            stepIndex++;
        }
        // Trims whatever lies above boardY: with boardY 20, clipPosY 12 and height 16, the clip
        // becomes 8 high at y 20.
        if (clipPosY < QuadraPop.boardY) {
            if (clipPosY + clipHeight < QuadraPop.boardY) {
                clipHeight = 0;
            } else {
                clipHeight -= QuadraPop.boardY - clipPosY;
                clipPosY = QuadraPop.boardY;
            }
        }
        // In state 2, other themes also clip to a box measured from the sizes of images 14, 15 and
        // 16 around the board origin.
        if ((state == 2) && (QuadraPop.theme != 0)) {
            bottomBound = QuadraPop.boardY + QuadraPop.images[14].getHeight();
            leftBound = QuadraPop.boardX - QuadraPop.images[14].getWidth();
            rightBound = QuadraPop.boardX + QuadraPop.images[16].getWidth() + QuadraPop.images[15].getWidth();
            // The bottom test uses drawY, the sprite's top, so a sprite starting below bottomBound
            // gets a zero height.
            if (drawY + clipHeight > bottomBound) {
                if (drawY > bottomBound) clipHeight = 0;
                else clipHeight = bottomBound - drawY;
            }
            // Only one horizontal side is trimmed per draw; a sprite crossing the left bound is
            // never checked against the right one.
            if (clipPosX < leftBound) {
                if (clipPosX + clipWidth >= leftBound) {
                    clipWidth -= leftBound - clipPosX;
                    clipPosX = leftBound;
                } else clipWidth = 0;
            } else if (clipPosX + clipWidth > rightBound) {
                if (clipPosX > rightBound) clipWidth = 0;
                else clipWidth = rightBound - clipPosX;
            }
        }

        // A zero width or height hides the sprite, but the animation above has still advanced.
        gc.setClip(clipPosX, clipPosY, clipWidth, clipHeight);
        if (!popped) {
            // Example column: blockSize 16, theme 0, state 2 (frameDelay 4), frameTick 1 picks
            // column 1+2*4 = 9, so the sheet is drawn 144 px left of drawX.
            switch (kind) {
                case 0:
                    // Each sheet is a strip of cell-wide frames, and the clip shows one of them. A
                    // state starts at frame state*frameDelay.
                    gc.drawImage(QuadraPop.images[17], drawX - QuadraPop.blockSize * (frameTick + state * frameDelay), drawY, Graphics.TOP | Graphics.LEFT);
                    // In theme 0, a non-zero neighborMask draws an overlay from image 22. Its
                    // column is neighborMask-1 and its row is the kind.
                    if ((neighborMask != 0) && (QuadraPop.theme == 0))
                        gc.drawImage(QuadraPop.images[22], drawX - QuadraPop.blockSize * (neighborMask - 1), drawY - QuadraPop.blockSize * kind, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    gc.drawImage(QuadraPop.images[18], drawX - QuadraPop.blockSize * (frameTick + state * frameDelay), drawY, Graphics.TOP | Graphics.LEFT);
                    if ((neighborMask != 0) && (QuadraPop.theme == 0))
                        gc.drawImage(QuadraPop.images[22], drawX - QuadraPop.blockSize * (neighborMask - 1), drawY - QuadraPop.blockSize * kind, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    gc.drawImage(QuadraPop.images[19], drawX - QuadraPop.blockSize * (frameTick + state * frameDelay), drawY, Graphics.TOP | Graphics.LEFT);
                    if ((neighborMask != 0) && (QuadraPop.theme == 0))
                        gc.drawImage(QuadraPop.images[22], drawX - QuadraPop.blockSize * (neighborMask - 1), drawY - QuadraPop.blockSize * kind, Graphics.TOP | Graphics.LEFT);
                    break;
                case 3:
                    gc.drawImage(QuadraPop.images[20], drawX - QuadraPop.blockSize * (frameTick + state * frameDelay), drawY, Graphics.TOP | Graphics.LEFT);
                    if ((neighborMask != 0) && (QuadraPop.theme == 0))
                        gc.drawImage(QuadraPop.images[22], drawX - QuadraPop.blockSize * (neighborMask - 1), drawY - QuadraPop.blockSize * kind, Graphics.TOP | Graphics.LEFT);
                    break;
                case 4:
                    gc.drawImage(QuadraPop.images[21], drawX - QuadraPop.blockSize * (frameTick + state * frameDelay), drawY, Graphics.TOP | Graphics.LEFT);
                    if ((neighborMask != 0) && (QuadraPop.theme == 0))
                        gc.drawImage(QuadraPop.images[22], drawX - QuadraPop.blockSize * (neighborMask - 1), drawY - QuadraPop.blockSize * kind, Graphics.TOP | Graphics.LEFT);
                    break;
                // Kind 5 has no overlay and is animated only in themes 1 and 2; themes 0 and 3
                // always show its first column.
                case 5:
                    if ((QuadraPop.theme != 0) && (QuadraPop.theme != 3)) {
                        gc.drawImage(QuadraPop.images[4], drawX - QuadraPop.blockSize * (frameTick + state * frameDelay), drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gc.drawImage(QuadraPop.images[4], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }
        } else {
            // Popped monsters show no state offset: only frameTick picks the column.
            if (state != 4) {
                if (state == 2) {
                    if (QuadraPop.theme == 2 || QuadraPop.theme == 3) {
                        // The frame width is the image height, matching the enlarged square clip
                        // set for state 2 in these themes.
                        gc.drawImage(QuadraPop.images[6], drawX - QuadraPop.images[6].getHeight() * frameTick, drawY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        gc.drawImage(QuadraPop.images[6], drawX - QuadraPop.blockSize * frameTick, drawY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // States other than 2 and 4 use the cell-wide frames of images[5].
                    gc.drawImage(QuadraPop.images[5], drawX - QuadraPop.blockSize * frameTick, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
