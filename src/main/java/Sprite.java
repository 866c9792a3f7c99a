/*
 * Game actor whose stats, sheet size, speed, hit box and image file come from GameMain tables
 * indexed by spriteId. Its image comes from the level pack when that pack lists the path, and from
 * the common pack otherwise. Each draw picks a sheet cell from animType, direction, state,
 * animStep and per-id rules. steer moves the bounded view position and calls advance, which moves
 * the drawn position and steps the animation. hitTest checks points against a box offset from posX
 * and posY, and the direction helpers map between directions 1 to 8.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    int spriteId;
    int damage;
    boolean hittable;
    boolean rammable;
    /**
     * Starts a timed effect in draw; flashTimer counts its draws, and flashing is cleared at 100,
     * or at 50 for animType 4.
     */
    boolean flashing;
    int flashTimer;
    /**
     * Last frame computed for animType 0.
     */
    int frameIndex;
    int animType;
    int health;
    int maxHealth;
    int tileWidth;
    int tileHeight;
    int framesPerRow;
    int hitX;
    int hitY;
    int hitWidth;
    int hitHeight;
    int slot;
    String imagePath;
    String deathScript;
    /**
     * View position, which steer keeps within its bounds; posX and posY hold the drawn position
     * that advance moves.
     */
    int viewX;
    int viewY;
    int speed;
    int posX;
    int posY;
    /**
     * Cycles from 0 to framesPerRow - 1 in advance. animType 0 adds it to the row start, and
     * animType 2 in state 1 uses it to index a two-entry frame table.
     */
    int animStep;
    int weapon;
    /**
     * Facing that draw applies after an animType 2 sprite in state 1 has drawn.
     */
    byte pendingDirection;
    Image image;
    public int state;
    /**
     * Counted by advance; its low bit bobs non-cannon animType 2 sprites by one pixel.
     */
    long moveTicks;
    long drawTicks;
    int direction;
    long globalTick;
    int restTicks;
    int burstCount;
    int moveDirection;
    int spawnCount;
    /**
     * Two straight directions that setHeading records for diagonal inputs; inputs 1 to 4 leave
     * them untouched.
     */
    byte[] turnChoices;
    ResourceArchive imageSource;
    
    public Sprite(final int spriteId, final int slot) {
        this.turnChoices = new byte[2];
        this.spriteId = spriteId;
        this.slot = slot;
        // Every stat is a per-id table lookup, so spriteId must be a valid index into each table.
        this.animType = GameMain.spriteKinds[spriteId];
        this.health = this.maxHealth = GameMain.spriteHealth[spriteId];
        this.damage = GameMain.spriteDamage[spriteId];
        this.tileWidth = GameMain.spriteWidths[spriteId];
        this.tileHeight = GameMain.spriteHeights[spriteId];
        this.framesPerRow = GameMain.spriteFrames[spriteId];
        this.speed = GameMain.spriteSpeeds[spriteId];
        this.weapon = GameMain.spriteWeapons[spriteId];
        this.fires = GameMain.spriteFire[spriteId];
        this.moves = GameMain.spriteMove[spriteId];
        this.hitX = GameMain.spriteHitX[spriteId];
        this.hitY = GameMain.spriteHitY[spriteId];
        this.hitWidth = GameMain.spriteBoxWidths[spriteId];
        this.hitHeight = GameMain.spriteBoxHeights[spriteId];
        // Listed ids take no ramming damage. Every other id is rammable.
        if (this.spriteId != 1 && this.spriteId != 6 && this.spriteId != 7 && this.spriteId != 8 && this.spriteId != 11 && this.spriteId != 12 && this.spriteId != 5 && this.spriteId != 2 && this.spriteId != 13 && this.spriteId != 14 && this.spriteId != 15 && this.spriteId != 16) {
            this.rammable = true;
        }
        else {
            this.rammable = false;
        }
        // Listed ids are not hit by the player's shots. Every other id is hittable.
        if (this.spriteId != 4 && this.spriteId != 6 && this.spriteId != 7 && this.spriteId != 8 && this.spriteId != 12 && this.spriteId != 5 && this.spriteId != 18 && this.spriteId != 17 && this.spriteId != 19) {
            this.hittable = true;
        }
        else {
            this.hittable = false;
        }
        // Table file names get a leading / to form resource paths.
        this.imagePath = "/" + GameMain.spriteFiles[spriteId];
        this.deathScript = "/" + GameMain.spriteScripts[spriteId];
        // The level pack takes precedence when it exists and reports the path; otherwise the
        // common pack is used.
        if (GameMain.levelPack != null && GameMain.levelPack.indexOf(this.imagePath) >= 0) {
            this.imageSource = GameMain.levelPack;
        }
        else {
            this.imageSource = GameMain.commonPack;
        }
        this.image = GameMain.loadImageCached(this.imageSource, this.imagePath, this.tileWidth, this.tileHeight);
        // Position, view position and direction start at 0, 0 and 1, whatever the tables say.
        this.reset();
    }
    
    public final void reset() {
        this.viewY = 0;
        this.viewX = 0;
        this.posY = 0;
        this.posX = 0;
        this.direction = 1;
    }
    
    public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        ++this.drawTicks;
        // drawTicks is counted before this test, so a state 1 sprite skips draws 3, 6, ..., 18 and
        // blinks. globalTick is counted only for draws that go ahead.
        if (this.drawTicks <= 20L && this.state == 1 && this.drawTicks % 3L == 0L) {
            return;
        }
        ++this.globalTick;
        final int screenX = this.posX + offsetX;
        final int screenY = this.posY + offsetY;
        // animType values without a case here draw nothing.
        switch (this.animType) {
            case 0: {
                // diagonal directions reuse the rows of the straight ones
                int row = this.direction;
                switch (this.direction) {
                    case 5: {
                        row = 3;
                        break;
                    }
                    case 6: {
                        row = 4;
                        break;
                    }
                    case 7: {
                        row = 2;
                        break;
                    }
                    case 8: {
                        row = 1;
                        break;
                    }
                }
                // Example: framesPerRow 3, direction 6 (row 4) and animStep 1 give frame 3 * 3 + 1
                // = 10.
                this.frameIndex = (row - 1) * this.framesPerRow + this.animStep;
                // Clamps to the last cell of the sheet: a 64 by 64 sheet of 16 by 16 tiles has 16
                // cells, so anything past 15 becomes 15.
                if (this.frameIndex >= this.image.getWidth() / this.tileWidth * (this.image.getHeight() / this.tileHeight)) {
                    this.frameIndex = this.image.getWidth() / this.tileWidth * (this.image.getHeight() / this.tileHeight) - 1;
                }
                if (this.spriteId == 1) {
                    if (!this.flashing) {
                        drawFrame(graphics, this.image, screenX, screenY, this.frameIndex, this.tileWidth, this.tileHeight);
                        return;
                    }
                    // While flashing, id 1 draws normally for flashTimer 0 to 70. It then shifts y
                    // by globalTick % 3 - 2 (-2 to 0 pixels) until flashTimer reaches 100 and
                    // flashing ends.
                    if (this.flashTimer <= 70) {
                        drawFrame(graphics, this.image, screenX, screenY, this.frameIndex, this.tileWidth, this.tileHeight);
                    }
                    else {
                        drawFrame(graphics, this.image, screenX, screenY + (int)(this.globalTick % 3L) - 2, this.frameIndex, this.tileWidth, this.tileHeight);
                    }
                    ++this.flashTimer;
                    if (this.flashTimer >= 100) {
                        this.flashTimer = 0;
                        this.flashing = false;
                        return;
                    }
                    return;
                }
                if (this.spriteId == 9) {
                    // In each 16 drawn ticks, the bubble 22 pixels above shows help frame 1 for
                    // ticks 0 to 3, frame 2 for ticks 4 to 7, and nothing for ticks 8 to 15.
                    if ((this.globalTick & 0xFL) < 4L) {
                        drawFrame(graphics, GameMain.helpImage, screenX, screenY - 22, 1, 48, 20);
                    }
                    else if ((this.globalTick & 0xFL) < 8L) {
                        drawFrame(graphics, GameMain.helpImage, screenX, screenY - 22, 2, 48, 20);
                    }
                }
                drawFrame(graphics, this.image, screenX, screenY, this.frameIndex, this.tileWidth, this.tileHeight);
                return;
            }
            case 2: {
                int frame = 0;
                // barrel offsets relative to the cannon base, one per direction frame
                final byte[] cannonOffsetX = new byte[] { 8, 20, 25, 19, 10, 0, -4, 2 };
                final byte[] cannonOffsetY = new byte[] { -3, -1, 8, 11, 13, 11, 8, -1 };
                // State 1 alternates two frames by animStep for directions 1 to 4 and uses one
                // fixed frame for each diagonal.
                if (this.state == 1) {
                    int[] frames;
                    switch (this.direction) {
                        case 1: {
                            frames = new int[] { 6, 7 };
                            // animStep indexes a two-entry array here, so it must be 0 or 1.
                            frame = frames[this.animStep];
                            break;
                        }
                        case 2: {
                            frames = new int[] { 9, 10 };
                            frame = frames[this.animStep];
                            break;
                        }
                        case 3: {
                            frames = new int[] { 0, 1 };
                            frame = frames[this.animStep];
                            break;
                        }
                        case 4: {
                            frames = new int[] { 3, 4 };
                            frame = frames[this.animStep];
                            break;
                        }
                        case 5: {
                            frame = 11;
                            break;
                        }
                        case 6: {
                            frame = 2;
                            break;
                        }
                        case 7: {
                            frame = 8;
                            break;
                        }
                        case 8: {
                            frame = 5;
                            break;
                        }
                    }
                    drawFrame(graphics, this.image, screenX, screenY, frame, this.tileWidth, this.tileHeight);
                    // A direction stored in pendingDirection is applied only after this frame is
                    // drawn, so the new facing shows on the next draw.
                    if (this.direction == this.pendingDirection) {
                        return;
                    }
                    this.setDirection(this.pendingDirection);
                    return;
                }
                else {
                    // Other states map each direction to one frame from 0 to 7, which also picks
                    // the barrel offset for id 2.
                    switch (this.direction) {
                        case 1: {
                            frame = 4;
                            break;
                        }
                        case 3: {
                            frame = 0;
                            break;
                        }
                        case 2: {
                            frame = 6;
                            break;
                        }
                        case 4: {
                            frame = 2;
                            break;
                        }
                        case 6: {
                            frame = 1;
                            break;
                        }
                        case 5: {
                            frame = 7;
                            break;
                        }
                        case 7: {
                            frame = 5;
                            break;
                        }
                        case 8: {
                            frame = 3;
                            break;
                        }
                    }
                    if (this.spriteId == 2) {
                        // The clip is widened before the base image because drawFrame leaves the
                        // clip on the last drawn cell. Example: direction 4 gives frame 2, so the
                        // barrel sits at (25, 8) from the base.
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.drawImage(GameMain.cannonImage, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                        drawFrame(graphics, this.image, screenX + cannonOffsetX[frame], screenY + cannonOffsetY[frame], frame, this.tileWidth, this.tileHeight);
                        return;
                    }
                    // Other animType 2 sprites bob one pixel down on odd moveTicks.
                    drawFrame(graphics, this.image, screenX, screenY + (int)(this.moveTicks & 0x1L), frame, this.tileWidth, this.tileHeight);
                }
                return;
            }
            case 3: {
                // Id 5 alternates frames by tick parity reduced by framesPerRow, so with one frame
                // per row it always shows frame 0; while flashing it holds frame 0 for 100 draws.
                if (this.spriteId == 5) {
                    if (!this.flashing) {
                        drawFrame(graphics, this.image, screenX, screenY, (int)(this.globalTick & 0x1L) % this.framesPerRow, this.tileWidth, this.tileHeight);
                        return;
                    }
                    drawFrame(graphics, this.image, screenX, screenY, 0, this.tileWidth, this.tileHeight);
                    ++this.flashTimer;
                    if (this.flashTimer >= 100) {
                        this.flashTimer = 0;
                        this.flashing = false;
                        return;
                    }
                    return;
                }
                else if (this.spriteId == 15) {
                    // Id 15 reads and clears the shared GameMain.alarmOn: it shows frame 0 while
                    // the alarm is set, for 100 of this sprite's draws, and frame 1 otherwise.
                    if (!GameMain.alarmOn) {
                        drawFrame(graphics, this.image, screenX, screenY, 1, this.tileWidth, this.tileHeight);
                        return;
                    }
                    drawFrame(graphics, this.image, screenX, screenY, 0, this.tileWidth, this.tileHeight);
                    ++this.flashTimer;
                    if (this.flashTimer >= 100) {
                        this.flashTimer = 0;
                        GameMain.alarmOn = false;
                        return;
                    }
                    return;
                }
                else if (this.spriteId == 14) {
                    // Id 14 shows frame 0 for two drawn ticks, then frame 1 for the next two.
                    if ((this.globalTick & 0x3L) < 2L) {
                        drawFrame(graphics, this.image, screenX, screenY, 0, this.tileWidth, this.tileHeight);
                        return;
                    }
                    drawFrame(graphics, this.image, screenX, screenY, 1, this.tileWidth, this.tileHeight);
                    return;
                }
                else {
                    if (this.spriteId == 10) {
                        // Id 10 adds two 8 by 15 overlays at (7, 33) and (52, 33) whose frames
                        // alternate on each drawn tick.
                        drawFrame(graphics, GameMain.helpSdImage, screenX + 7, screenY + 33, (int)(this.globalTick % 2L), 8, 15);
                        drawFrame(graphics, GameMain.helpSdImage, screenX + 52, screenY + 33, (int)(this.globalTick % 2L), 8, 15);
                    }
                    // Id 11 shows help frame 0 for 4 of every 6 drawn ticks.
                    if (this.spriteId == 11 && this.globalTick % 6L < 4L) {
                        drawFrame(graphics, GameMain.helpImage, screenX, screenY - 22, 0, 48, 20);
                    }
                    drawFrame(graphics, this.image, screenX, screenY, (int)(this.globalTick % 2L) % this.framesPerRow, this.tileWidth, this.tileHeight);
                    return;
                }
            }
            case 4: {
                // animType 4 normally alternates frames 0 and 1, and holds frame 2 for 50 draws
                // while flashing.
                if (!this.flashing) {
                    drawFrame(graphics, this.image, screenX, screenY, (int)(this.globalTick % 2L), this.tileWidth, this.tileHeight);
                    return;
                }
                drawFrame(graphics, this.image, screenX, screenY, 2, this.tileWidth, this.tileHeight);
                ++this.flashTimer;
                if (this.flashTimer >= 50) {
                    this.flashTimer = 0;
                    this.flashing = false;
                    return;
                }
                return;
            }
        }
    }
    
    // draws one cell of a sprite sheet by clipping to it and shifting the sheet
    private static void drawFrame(final Graphics graphics, final Image image, final int x, final int y, final int frame, final int frameWidth, final int frameHeight) {
        graphics.setClip(x, y, frameWidth, frameHeight);
        final int columns = image.getWidth() / frameWidth;
        // Example: a 96-wide sheet of 32-wide cells has 3 columns, so frame
        // 4 is column 1, row 1, and the sheet is drawn 32 px left and one cell height up. The clip
        // stays set after return.
        graphics.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Moves the view position one step in direction 1 (up), 3 (down), 4 (left) or 2 (right) while
     * it is inside the bound, then calls advance to move the drawn position the same way. A
     * blocked move, or any other direction, does nothing.
     */
    public final void steer(int direction, final int minX, final int minY, final int maxX, final int maxY) {
        int step = this.speed;
        // A moveDirection above 4 halves only vertical steps. Horizontal moves below still use
        // the full speed.
        if (this.moveDirection > 4) {
            step /= 2;
        }
        switch (direction) {
            case 1: {
                // The bound is tested before stepping, so the view can end one step past it: viewY
                // 1, minY 0 and step 2 end at -1.
                if (this.viewY > minY) {
                    this.viewY -= step;
                    this.advance(direction);
                    return;
                }
                break;
            }
            case 3: {
                if (this.viewY < maxY) {
                    this.viewY += step;
                    this.advance(direction);
                    return;
                }
                break;
            }
            case 4: {
                if (this.viewX > minX) {
                    this.viewX -= this.speed;
                    this.advance(direction);
                    return;
                }
                break;
            }
            case 2: {
                if (this.viewX < maxX) {
                    this.viewX += this.speed;
                    this.advance(direction);
                    break;
                }
                break;
            }
        }
    }
    
    public final void advance(final int direction) {
        ++this.moveTicks;
        // animStep moves on only while globalTick, counted in draw, is even, and it wraps to 0 at
        // framesPerRow; with framesPerRow 2 it goes 0, 1, 0.
        if (this.globalTick % 2L == 0L) {
            ++this.animStep;
        }
        if (this.animStep >= this.framesPerRow) {
            this.animStep = 0;
        }
        // Example: speed 3 and moveDirection 5 give a vertical step of 1 (3 / 2 rounded down)
        // but a horizontal step of 3.
        int step = this.speed;
        if (this.moveDirection > 4) {
            step /= 2;
        }
        // Direction values other than 1 to 4 only count the tick and step the animation.
        switch (direction) {
            case 4: {
                this.posX -= this.speed;
                break;
            }
            case 2: {
                this.posX += this.speed;
                break;
            }
            case 1: {
                this.posY -= step;
                break;
            }
            case 3: {
                this.posY += step;
                break;
            }
        }
    }
    
    public final boolean hitTest(final int x, final int y) {
        // Edges are inclusive: posX 10, hitX 2 and hitWidth 12 accept x from 12 to 24. Id 10 never
        // reports a hit.
        return this.spriteId != 10 && x >= this.posX + this.hitX && y >= this.posY + this.hitY && x <= this.posX + this.hitX + this.hitWidth && y <= this.posY + this.hitY + this.hitHeight;
    }
    
    public final void setDirection(final int direction) {
        this.direction = direction;
    }
    
    public final void turnRight(final int direction) {
        int next;
        // Steps 1 to 2 to 3 to 4 and wraps 4 back to 1; inputs 5 to 8 give (n + 1) % 4, so 6 gives
        // 3.
        if ((next = direction + 1) > 4) {
            next %= 4;
        }
        this.setDirection(next);
    }
    
    public final void setHeading(final int direction) {
        // Faces the opposite of the given direction, using the same pairs as reverseDirection. For
        // a diagonal it also stores two straight directions in turnChoices; for example, 5 sets
        // direction 8 and turnChoices {1, 4}. Any other value changes nothing.
        switch (direction) {
            case 1: {
                this.setDirection(3);
                return;
            }
            case 2: {
                this.setDirection(4);
                return;
            }
            case 3: {
                this.setDirection(1);
                return;
            }
            case 4: {
                this.setDirection(2);
                return;
            }
            case 5: {
                this.setDirection(8);
                this.turnChoices[0] = 1;
                this.turnChoices[1] = 4;
                return;
            }
            case 6: {
                this.setDirection(7);
                this.turnChoices[0] = 1;
                this.turnChoices[1] = 2;
                return;
            }
            case 7: {
                this.setDirection(6);
                this.turnChoices[0] = 3;
                this.turnChoices[1] = 4;
                return;
            }
            case 8: {
                this.setDirection(5);
                this.turnChoices[0] = 3;
                this.turnChoices[1] = 2;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    public static byte reverseDirection(final int direction) {
        // Returns the opposite of 1 to 8, swapping 1 and 3, 2 and 4, 5 and 8, and 6 and 7; any
        // other value gives 1.
        switch (direction) {
            default: {
                return 1;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 1;
            }
            case 4: {
                return 2;
            }
            case 5: {
                return 8;
            }
            case 6: {
                return 7;
            }
            case 7: {
                return 6;
            }
            case 8: {
                return 5;
            }
        }
    }
    
    /**
     * Per-id values from GameMain.spriteFire and GameMain.spriteMove, set in the constructor.
     */
    int fires;
    int moves;
}
