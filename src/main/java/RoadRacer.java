/*
 * Runs a pseudo-3D road race. `loadTrack` expands curve, height and spawn data for every lap;
 * `update` advances timers, obstacle spawns, the player, the opponents and collisions on each
 * tick; `draw` puts the camera behind the player and paints the road from far to near. Sprites
 * come from paletted resources: uncompressed PNGs are built in memory, with eight smaller copies
 * per sprite for distance. Each frame, drawable items are queued into depth-indexed `eventSlots`,
 * which `drawScene` drains row by row so that nearer road covers farther objects. Most state is
 * static and shared by the renderer and the race logic, so `setupRace` and then `prepareStage` 1
 * to 4 must run before `update` or `draw`.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoadRacer {
    public static int cameraDistance = 5000;  // 相机在玩家后方的距离
    /**
     * Index of the next free overflow row in `eventSlots`. Rows below 44 are the per-depth chain
     * heads that `addEvent` and `findEvent` address as segment offset plus 4. Extra entries for an
     * occupied head are taken from 44 upward until 80. `drawScene` resets the value after every
     * frame.
     */
    static int eventCount = 44;
    /**
     * Set by `update` when car 0 is caught trailing another car. `drawHorizon` projects this car
     * to centre its lines.
     */
    private static int rivalIndex;    // 玩家正在尾随的车辆索引
    /**
     * Frame count of the spark animations. `loadAssets` stage 2 shrinks it if a frame id of -1
     * ends the list early. `drawEvent` clamps age-based frame indices to `sparkFrames - 1`.
     */
    private static int sparkFrames = 3;
    /**
     * Screen shift derived in `updatePlayer` from the player's steer value: plus or minus a
     * quarter of `viewWidth` at full lock of plus or minus 2000.
     */
    static int steerOffset;           // 画面转向偏移
    /**
     * Sprite banks indexed by id. Scaled banks from `loadScaledImages` hold 9 images, from 0
     * (smallest) to 8 (full size). Single images sit at index 0 of a one-element array.
     */
    public static Image[][] sprites;
    static byte[] carStraight;  // 车的直行贴图坐标
    static byte[] carLeft;      // 车的左转贴图坐标
    /**
     * Frame table used by `drawCar` for the body when a sprite other than 0 is selected, always at
     * frame 0.
     */
    static byte[] carBoost;
    /**
     * Frame table that `drawCar` uses for the spin animation, frames 0 to 11.
     */
    static byte[] carCrash;
    static byte[] carSpinSprite;
    static byte[] wheelStraight;// 车的直行车轮贴图坐标
    static byte[] wheelLeft;    // 车的左转车轮贴图坐标
    /**
     * Per-theme flag words, four per theme, picked in `drawScene` by `(segment / terrainScale) >>
     * 6 & 3`. Their bits switch on tunnels, banks, rails and roadside sprites.
     * `drawRoadsideSprites` reads the low half-word for the left side and the high half-word for
     * the right side.
     */
    static int[][] trackColors = {{10494016, -2145374208, 10494016, 270544896}, {272630304, 138416416, -2143289312, 4194336},
            {150999168, -2130706048, 285213312, 1073743872}};
    /**
     * The near cutoffs are bit masks: a segment qualifies for a roadside sprite when `segment &
     * mask` is 0. A value of 7 gives every 8th segment, and 15 gives every 16th.
     */
    private static int nearCutoffA;
    private static int nearCutoffB;
    /**
     * Row limits in `drawScene`. Rows nearer than `farCutoffA` recompute geometry on every
     * segment, rows nearer than `farCutoffB` on even segments, and farther rows only on every
     * fourth segment.
     */
    private static int farCutoffA;
    private static int farCutoffB;
    /**
     * One int per palette entry. The three file bytes are shifted left by 8, 16 and 24 in file
     * order, so `buildPng` emits them in reverse file order.
     */
    private static int[] paletteTable;
    /**
     * Lookup table built lazily by `crc32`. `loadAssets` stage 4 clears it, so any later call
     * rebuilds it.
     */
    private static int[] crcTable;
    /**
     * Total time passed to `update`. It drives particle ages, crash debris, ring growth and the
     * speed-line pattern.
     */
    private static int elapsedTime;
    /**
     * Filled at each lap change, indexed by lapsDone.
     */
    private static int[] playerLapTimes = new int[4];
    static boolean spinning;
    /**
     * One row of 33 ints per car. Row 0 is the player, rows 1 to `opponentCount` are racers, and
     * any later rows are extra traffic, parked at position -1 when inactive. Column 0 is lateral
     * x, 1 track position, 2 height, 4 speed; other columns hold timers and limits explained where
     * they are used.
     */
    private static int[][] cars;
    /**
     * Incremented once per `update`; `drawCar` uses it to time the wheel bounce.
     */
    private static int frameCounter;
    /**
     * Builds up while the player holds steering past the hard limit, capped at 200, and is cleared
     * when no steer key is held. `drawCar` uses it as the alpha of the full-lock shadow.
     */
    private static int damage;
    /**
     * Centre and spawn time for up to six rings drawn in theme 1. A `smokeTime` of 0 marks a free
     * slot.
     */
    static int[] smokeX = new int[6];
    static int[] smokeY = new int[6];
    static int[] smokeTime = new int[6];

    /**
     * Ring cursor into `particles`, kept in 0 to 31 by the mask so that the oldest particle is
     * overwritten.
     */
    private static int particleIndex = 0;
    /**
     * 32 rows: [0] lateral x, [1] track position at spawn, [2] height, [3] start time, [4] event
     * type, [5] forward speed.
     */
    private static int[][] particles;
    /**
     * True when the race has exactly one opponent. It turns off trailing detection and car
     * collisions, and makes `loadTrack` build a single lap.
     */
    static boolean singleRacer;
    /**
     * Backdrop and colour set, copied from `trackId` in `loadAssets` stage 1. It selects the
     * skyline images, colours and skid timings.
     */
    static int theme;
    /**
     * Packed as level << 28 | kind << 20 | lane << 16 | position, where position is a terrain
     * entry index (4096 track units each). Entries are in track order, one block per lap.
     */
    public static int[] objectSpawns;
    /**
     * Packed as curve << 16 | height in the low 16 bits, one entry per 4096 track units.
     * `trackHeight` reads the high half and `trackHeightShort` the low half.
     */
    public static int[] terrainHeights;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    /**
     * Lap count used by `loadTrack`: 1 when `singleRacer`, else 3. It also divides the track into
     * laps in `update` and `queueSpawns`.
     */
    static int terrainScale;
    /**
     * Camera state copied from the player in `draw`: track position, a 16-bit eye height and
     * lateral x. The projections in `drawScene`, `drawEvent` and `projectCar` all depend on it.
     */
    private static int cameraTrackPos;
    private static int cameraHeading;
    private static int cameraLateral;
    /**
     * Projection scale, set to 100 in stage 4. It multiplies road width, curve shift, rail height
     * and backdrop scroll.
     */
    static int viewScale;
    /**
     * 80 rows of 8 ints: [0] lateral x, [1] track position, [2] height, [3] type plus 1 (0 means
     * empty), [4] size or age, [5] index of the next entry in the same depth chain (0 ends it),
     * [6] steer, [7] sprite index.
     */
    public static int[][] eventSlots;
    /**
     * State of the linear congruential generator shared by `addParticle`, `randomInt` and nothing
     * else. It is never reseeded here.
     */
    private static int randomState;
    /**
     * Screen y of the last car drawn by `drawCar`.
     */
    static int lastDrawY;
    static int alertOffset;
    /**
     * Highest screen row reached by the road in the current frame, reset to the view bottom at the
     * start of `drawScene`. `drawHorizon` starts its lines there.
     */
    static int horizonY;

    /**
     * Held-key state set by `startSteer` and cleared by `stopSteer`; at most one of the two is
     * true after `startSteer`.
     */
    private boolean steerRight;
    private boolean steerLeft;
    /**
     * Next unread index into `objectSpawns`. It only moves forward, so each spawn entry is used
     * once per race.
     */
    private int spawnCursor = 0;
    /**
     * Five live obstacle slots: [0] lateral x, [1] track position, [2] height, [3] type, where 0
     * means the slot is free to refill.
     */
    private int[][] obstacles;
    /**
     * Spawns whose level (top four bits) is above this value are skipped in `update`.
     */
    private int difficulty;
    private int trackId;
    /**
     * Track position of the finish. It is derived in stage 4, and both lap counting and the
     * end-of-race checks use it.
     */
    private int finishLine;
    public int lapsDone;
    private int opponentCount;
    private int extraCount;
    /**
     * These three tables are copied per opponent slot into columns 22, 23 and 24. They give how
     * far a racer may lead the player, how far it may trail before being pulled up, and its
     * acceleration. Six entries cap the racers at six.
     */
    private static final int[] maxSpeedTable = {102400, 112640, 122880, 122880, 122880, 40960};
    private static final int[] accelTable = {61440, 51200, 40960, 40960, 40960, 5120};
    private static final int[] gripTable = {450, 460, 470, 480, 490, 500};
    /**
     * Time, x, position and halved speed of the last type 2 obstacle hit. `queueSpawns` uses them
     * to throw debris for 1000 time units.
     */
    private int[] lastCrashState = new int[4];
    /**
     * Set to 4 by `setupRace` only when `forceType` is true. A type 3 spawn whose level equals it
     * is accepted whatever the difficulty.
     */
    private int forcedType;
    /**
     * Reused by `getPositions` while the racer count stays the same.
     */
    private int[] positionBuf;
    public static int[] lapTimeBuf;

    /**
     * Stores the view rectangle in static fields, so every instance and all static drawing code
     * share one viewport.
     */
    public RoadRacer(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Writes into the next ring slot. The start time is delayed by a random 0 to 37 units: the
     * random byte (0 to 255) times 300, shifted right by 11, gives at most 76500 >> 11 = 37. This
     * staggers particles spawned together.
     */
    private void addParticle(int x, int position, int height, int speed, int type) {
        int[] effect = particles[particleIndex];
        particleIndex++;
        particleIndex &= 0x1f;
        randomState = randomState * -1644122275 - 1644122275;
        effect[0] = x;
        effect[1] = position;
        effect[2] = height;
        effect[5] = speed;
        effect[4] = type;
        effect[3] = elapsedTime + (300 * (randomState >> 10 & 0xFF) >> 11);
    }

    /**
     * Re-queues every particle aged between 1 and 299 units as a drawing event. It must run after
     * `queueSpawns` and before `drawScene`, in the same frame. The particle's original height
     * above the road is kept by adding the road height change between the spawn point and the new
     * position. Age is passed as the size, which `drawEvent` turns into a frame.
     */
    private void updateParticles() {
        for (int i = particles.length - 1; i >= 0; i--) {
            int[] effect = particles[i];
            int dt = elapsedTime - effect[3];
            if (dt < 300 && dt > 0) {
                // The new position is the start, plus speed times age over 1024, minus a cubic
                // brake. For age 200: (200 >> 2)³ >> 10 = 125000 >> 10 = 122 units drawn back.
                int newX = effect[1] + (dt * effect[5] >> 10) - ((dt >> 2) * (dt >> 2) * (dt >> 2) >> 10);
                addEvent(effect[0], newX, effect[2] - trackHeightShort(effect[1]) + trackHeightShort(newX), effect[4], elapsedTime - effect[3], 0, 0);
            }
        }
    }

    /**
     * Loading is split into four stages that the caller runs in order. Stage 4 also places every
     * racer on its lane and height after the track is ready; it falls into the empty default on
     * purpose.
     */
    public final void prepareStage(int stage) {
        int i;
        switch (stage) {
            case 1:
                this.loadAssets(1);
                return;
            case 2:
                this.loadAssets(2);
                return;
            case 3:
                this.loadAssets(3);
                return;
            case 4:
                this.loadAssets(4);
                particles = new int[32][6];

                // Needs the `cars` array from `setupRace`: x becomes the track centre plus the
                // lane offset in column 19, and column 2 becomes the road height.
                for (i = 0; i < opponentCount + 1; ++i) {
                    cars[i][0] = trackHeight(cars[i][1]) + cars[i][19];
                    cars[i][2] = trackHeightShort(cars[i][1]);
                }
            default:
                return;
        }
    }

    /**
     * Stage 1 resets time and loads the track and palette. Stage 2 loads sparks, stage 3 loads car
     * sprites and frame tables, and stage 4 loads the backdrop and allocates the per-frame
     * buffers. Stages 2 to 4 skip work already done, which is detected by a null check on a
     * representative sprite.
     */
    public final void loadAssets(int stage) {
        switch (stage) {
            case 1: {
                elapsedTime = 0;
                // A theme change drops the old backdrop images, so that stage 4 loads the ones for
                // the new theme.
                if (theme != trackId) {
                    releaseImages();
                    theme = trackId;
                }

                obstacles = new int[5][4];
                // Clears `eventSlots`, `objectSpawns` and `terrainHeights` on every stage 1,
                // because `loadTrack` below replaces them.
                releaseImages();
                nearCutoffA = 7;
                nearCutoffB = 15;
                farCutoffA = 16;
                farCutoffB = 24;
                // The theme doubles as the index of the track record within resource 49, and the
                // lap count comes from race mode.
                loadTrack(ResourceLoader.openStream(49), theme, singleRacer ? 1 : 3);
                byte[] paletteData;
                if ((paletteData = ResourceLoader.loadBytes(53)) != null) {
                    paletteTable = new int[paletteData.length / 3];

                    for (int i = 0; i < paletteData.length; i += 3) {
                        // Bytes i, i+1 and i+2 go to bits 8, 16 and 24. `buildPng` writes bits 24,
                        // 16 and 8 in that order, so the palette in the PNG has each triple
                        // reversed.
                        paletteTable[i / 3] = (paletteData[i] & 255) << 8 | (paletteData[i + 1] & 255) << 16 | (paletteData[i + 2] & 255) << 24;
                    }
                }

                // Sprites survive between races. Only the first stage 1 allocates the bank array,
                // with a one-element array in every slot so that later `sprites[n][0]` null tests
                // work. Later races leave this branch and keep the existing images.
                if (sprites == null) {
                    sprites = new Image[34][1];
                    sprites[0] = loadScaledImages(null, 54);
                    sprites[1] = loadScaledImages(null, 55);
                    sprites[23] = loadScaledImages(null, 56);
                    sprites[24] = loadScaledImages(null, 57);
                    sprites[25] = loadScaledImages(null, 58);
                    sprites[26] = loadScaledImages(null, 59);
                    sprites[30] = loadScaledImages(null, 60);
                    sprites[17] = loadScaledImages(null, 75);
                    return;
                }
                break;
            }
            case 2:
                // A null first spark frame means stage 2 has not run yet.
                if (sprites[3][0] == null) {
                    sprites[3] = new Image[sparkFrames];
                    int[] frameIds = new int[]{61, 62, 63};

                    int i;
                    for (i = 0; i < sparkFrames; ++i) {
                        // An id of -1 would end the list and shrink `sparkFrames`, which then
                        // sizes the second spark bank and the scaled loop below.
                        if (frameIds[i] == -1) {
                            sparkFrames = i;
                            break;
                        }

                        sprites[3][i] = loadPalettedImage(frameIds[i]);
                    }

                    int[] secondFrameIds = new int[]{64, 65, 66};
                    sprites[4] = new Image[sparkFrames];

                    for (i = 0; i < sparkFrames; ++i) {
                        sprites[4][i] = loadPalettedImage(secondFrameIds[i]);
                    }

                    for (i = 0; i < sparkFrames; ++i) {
                        // Banks 12, 13 and 14 hold the scaled frames used for event 213.
                        sprites[12 + i] = loadScaledImages(null, 67 + i);
                    }

                    sprites[22] = loadScaledImages(null, 70);
                    return;
                }
                break;
            case 3:
                // Bank 5 doubles as the stage 3 done marker. The `System.gc` calls between groups
                // let buffers from earlier decodes be collected before the next images are built.
                if (sprites[5][0] == null) {
                    sprites[10][0] = loadPalettedImage(37);
                    sprites[16] = loadScaledImages(null, 71);
                    sprites[15] = loadScaledImages(null, 72);
                    sprites[19] = loadScaledImages(null, 73);
                    sprites[21] = loadScaledImages(null, 74);
                    sprites[17] = loadScaledImages(null, 75);
                    System.gc();
                    sprites[5][0] = loadPalettedImage(30);
                    sprites[6][0] = loadPalettedImage(31);
                    sprites[2][0] = loadPalettedImage(32);
                    System.gc();
                    sprites[7][0] = loadPalettedImage(33);
                    sprites[31][0] = loadPalettedImage(34);
                    System.gc();
                    sprites[32][0] = loadPalettedImage(35);
                    sprites[33][0] = loadPalettedImage(36);
                    // Six-byte frame records read by `drawRotated`. The frame tables are loaded as
                    // raw bytes, not images.
                    carCrash = ResourceLoader.loadBytes(76);
                    carSpinSprite = ResourceLoader.loadBytes(77);
                    wheelStraight = ResourceLoader.loadBytes(78);
                    wheelLeft = ResourceLoader.loadBytes(79);
                    carStraight = ResourceLoader.loadBytes(80);
                    carLeft = ResourceLoader.loadBytes(81);
                    carBoost = ResourceLoader.loadBytes(82);
                    System.gc();
                    return;
                }
                break;
            case 4:
                // The backdrop layers are plain images picked by theme; any theme other than 0 or
                // 1 uses the third pair.
                if (sprites[9][0] == null) {
                    int farImageId;
                    switch (theme) {
                        case 0:
                            farImageId = 38;
                            break;
                        case 1:
                            farImageId = 40;
                            break;
                        default:
                            farImageId = 42;
                            break;
                    }

                    sprites[9][0] = ResourceLoader.loadImage(farImageId);
                    viewScale = 100;
                }

                if (sprites[8][0] == null) {
                    int nearImageId;
                    switch (theme) {
                        case 0:
                            nearImageId = 39;
                            break;
                        case 1:
                            nearImageId = 41;
                            break;
                        default:
                            nearImageId = 43;
                            break;
                    }

                    sprites[8][0] = ResourceLoader.loadImage(nearImageId);
                }

                // Per-frame buffers are allocated here. The CRC table and palette are dropped,
                // because every paletted sprite has been decoded by this stage.
                eventSlots = new int[80][8];
                crcTable = null;
                paletteTable = null;
                // Track length in units minus 226981. With the 55 padding entries (225280 units)
                // that `loadTrack` appends, the finish falls 1701 units before the end of the
                // expanded lap data.
                finishLine = (terrainHeights.length << 12) - 226981;
                particles = new int[32][6];
                break;
            default:
                break;
        }
    }

    // 非PNG数据按调色板索引图重新拼成PNG
    public static final Image loadPalettedImage(int id) {
        byte[] data;
        if ((data = ResourceLoader.loadBytes(id)) == null) {
            return null;
        }
        if (data[1] != 80 || data[2] != 78 || data[3] != 71) {
            int width = (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255;
            int height = (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255;
            data = buildPng(paletteTable, data, width, height);
        }

        return Image.createImage(data, 0, data.length);
    }

    // 生成9级缩放的图片，下标8为原尺寸
    public static final Image[] loadScaledImages(byte[] data, int id) {
        if (data == null) {
            data = ResourceLoader.loadBytes(id);
        }

        if (data == null) {
            return null;
        }
        Image[] images = new Image[9];
        int width = (data[data.length - 4] & 255) << 8 | data[data.length - 3] & 255;
        int height = (data[data.length - 2] & 255) << 8 | data[data.length - 1] & 255;
        byte[] source = data;
        byte[] png = buildPng(paletteTable, source, width, height);
        images[8] = Image.createImage(png, 0, png.length);

        for (int level = 7; level >= 0; --level) {
            int percent = 20 + level * 80 / 9;
            int step = 102300 / percent;
            int scaledWidth = width * percent / 100;
            int scaledHeight = height * percent / 100;
            // Sized for the full image, but only the first `scaledWidth * scaledHeight` bytes are
            // filled and passed to `buildPng`.
            byte[] pixels = new byte[width * height];

            for (int row = scaledHeight - 1; row >= 0; --row) {
                for (int column = scaledWidth - 1; column >= 0; --column) {
                    pixels[row * scaledWidth + column] = source[(row * step >> 10) * width + (column * step >> 10)];
                }
            }

            byte[] scaledPng = buildPng(paletteTable, pixels, scaledWidth, scaledHeight);
            images[level] = Image.createImage(scaledPng, 0, scaledPng.length);
        }

        return images;
    }

    /**
     * Deterministic per-seed roughness. Four hashes of the seed shifted right by 5, 4, 3 and 2
     * give terms of 0 to 63, 0 to 63, 0 to 31 and either 0 or 16. Their sum minus 86 lies in -86
     * to 87. Neighbouring seeds share the coarser terms, which gives a rolling profile rather than
     * pure noise.
     */
    static final int noiseValue(int seed) {
        return (-1644122275 * (-1644122275 * (seed >> 5) - 1644122275) - 1644122275 >> 11 & 63) + (-1644122275 * (-1644122275 * (seed >> 4) - 1644122275) - 1644122275 >> 12 & 63) + (-1644122275 * (-1644122275 * (seed >> 3) - 1644122275) - 1644122275 >> 13 & 31) + (-1644122275 * (-1644122275 * (seed >> 2) - 1644122275) - 1644122275 >> 14 & 16) - 86;
    }

    // 从中心向外画出速度线
    static final void drawHorizon(Graphics g) {
        int shift = 0;
        int centerX = (viewWidth >> 1) + viewX + steerOffset;
        int centerY = horizonY;
        if (cars[0][30] == 500) {
            shift = 1;
            int[] position = new int[2];
            projectCar(rivalIndex, position);
            centerX = position[0];
            centerY = position[1];
            g.setColor(11796478);
        } else {
            g.setColor(16777215);
        }

        if (centerY < 0) {
            centerY = 0;
        }

        // The seed changes every 512 time units, so the fan of targets holds still between
        // changes, while the phase steps every 64 units to animate the dashes outward.
        int seed = elapsedTime >> 9;
        int phase = elapsedTime >> 6 & 7;

        // The shift binds as `viewWidth >> (3 + shift)`: for a 176-pixel view, 22 lines normally
        // and 11 while trailing.
        for (int count = viewWidth >> 3 + shift; count > 0; --count) {
            phase++;
            int step = (phase &= 7) << 4 >> 3;
            int next = seed * -1644122275 - 1644122275;
            seed = next;
            int targetX = next >> 5 & 511;
            int second = next * -1644122275 - 1644122275;
            int targetY = second >> 10 & 511;
            // Two bits of the second random value pin one target coordinate to a view edge, so
            // every line runs toward the border.
            switch (second >> 25 & 3) {
                case 0:
                    targetX = 0;
                    break;
                case 1:
                    targetX = viewWidth + viewX;
                    break;
                case 2:
                    targetY = 0;
                    break;
                case 3:
                    targetY = viewHeight + viewY;
                    break;
                default:
                    break;
            }

            if (cars[0][30] == 500) {
                // While trailing, the targets are pulled into the lower part of the view.
                targetX = (targetX >> 1) + viewWidth >> 2;
                targetY = (targetY >> 1) + 3 * (viewHeight >> 2);
            }

            // `step` is `phase * 2`. Each dash covers `step/16` to `2*step/16` of the way to the
            // target, because `dx` is the offset times 16 in 8.8 fixed point. Phase 7 spans 14/16
            // to 28/16 of the vector, and phase 0 draws nothing.
            if (phase > 0) {
                int dx = targetX - centerX << 8 >> 4;
                int dy = targetY - centerY << 8 >> 4;
                g.drawLine(centerX + (dx * step >> 8), centerY + (dy * step >> 8), centerX + (dx * (step << 1) >> 8), centerY + (dy * (step << 1) >> 8));
                if (phase >= 8) {
                    if (dx * dx > dy * dy) {
                        g.drawLine(centerX + (dx * step >> 8), centerY + (dy * step >> 8) + 1, centerX + (dx * (step << 1) >> 8), centerY + (dy * (step << 1) >> 8) + 1);
                    } else {
                        g.drawLine(centerX + (dx * step >> 8) + 1, centerY + (dy * step >> 8), centerX + (dx * (step << 1) >> 8) + 1, centerY + (dy * (step << 1) >> 8));
                    }
                }
            }
        }

    }

    // 按 amount/256 在两种颜色间插值
    private static final void setBlendedColor(int from, int to, int amount, Graphics g) {
        int red = from >> 16 & 255;
        int green = from >> 8 & 255;
        int blue = from & 255;
        g.setColor(red + (((to >> 16 & 255) - red) * amount >> 8), green + (((to >> 8 & 255) - green) * amount >> 8), blue + (((to & 255) - blue) * amount >> 8));
    }

    //画天空背景+最远处路面
    private static int drawBackground(int roadY, Graphics g) {
        Image farImage = sprites[9][0];
        Image nearImage = sprites[8][0];
        // The far skyline's top edge: `(2*viewHeight - 3*farHeight) / 4`.
        int top = (viewHeight << 1) - farImage.getHeight() * 3 >> 2;
        int left = viewX;
        int topY = viewY;
        int skyColor;
        int groundColor;
        switch (theme) {
            case 1:
                skyColor = 11980498;
                groundColor = 7638139;
                break;
            case 2:
                skyColor = 10601436;
                groundColor = 9803157;
                break;
            default:
                skyColor = 12837073;
                groundColor = 3822925;
                break;
        }

        // Masking to 28 bits keeps the value non-negative before the modulo, so tiling starts
        // between one image width left of the view and its left edge.
        int offset = ((-cameraLateral + 65535) * viewScale >> 11 & 0xfffffff) % farImage.getWidth() - farImage.getWidth();
        int scroll = ((-cameraLateral + 65535) * viewScale >> 11 & 0xfffffff) % (farImage.getWidth() * 2);
        for (int x = offset; x < viewWidth; x += farImage.getWidth()) {
            g.drawImage(farImage, viewX + x, viewY + top, 20);
        }

        int width = farImage.getWidth();
        if (theme == 0) {
            // Theme 0 spaces the near layer at twice the image width, leaving gaps between copies.
            width <<= 1;
        }

        for (int x = ((-cameraLateral + 65535) * viewScale / 1200 & 0xfffffff) % width - farImage.getWidth(); x < viewWidth; x += width) {
            g.drawImage(nearImage, viewX + x, viewY + top + farImage.getHeight(), 36);
        }

        g.setColor(skyColor);
        g.fillRect(left, topY, viewWidth, top);
        g.setColor(groundColor);
        g.fillRect(left, topY + top + farImage.getHeight(), viewWidth, viewHeight - top - farImage.getHeight());
        // A negative remainder is wrapped into the view width before being returned.
        if (scroll < 0) {
            scroll = viewWidth + scroll;
        }

        return scroll;
    }

    // 在道路两侧画路边物体，两个半字分别对应左右两侧
    private static void drawRoadsideSprites(int flags, int segment, int depth, int leftSpan, int leftDrop, int rightSpan, int rightDrop, int leftX, int rightX, int baseY, Graphics g) {
        // The hash of segment and flags is stable from frame to frame, so the same sprite appears
        // at the same spot on each pass.
        int mixed = segment * -1644122275 + flags;
        int hashed = (mixed * -1644122275 - 1644122275) ^ 0xfff3c015;
        int random = hashed * -1644122275 - 1644122275;
        int scale = 2457600 / depth;

        // Two passes: low half-word (left side), then high half-word (right side). The mask then
        // shifts out to 0, which ends the loop.
        for (int mask = 65535; mask != 0; mask <<= 16) {
            int sideFlags = flags & mask;
            int threshold = 50;
            int spriteId = -1;
            // The first matching pair of bits wins. The sprite id 21 kind appears on every 16th
            // segment; 19 and 16 appear on every 8th.
            if ((sideFlags & 0x8000100) != 0 && (segment & nearCutoffB) == 0) {
                threshold = 2550;
                spriteId = 21;
            } else if ((sideFlags & 0x80001000) != 0 && (segment & nearCutoffA) == 0) {
                threshold = 255;
                spriteId = 19;
            } else if ((sideFlags & 0x10000200) != 0 && (segment & nearCutoffA) == 0) {
                threshold = 255;
                spriteId = 16;
            }

            if (spriteId >= 0) {
                int distance;
                // A random byte of at most 255, minus a threshold of 255 or 2550, is never at
                // least 5. So every placed sprite sits 5/256 of the side span outside the road
                // edge.
                if ((distance = (random >> 10 & 255) - threshold) < 5) {
                    distance = 5;
                }

                int x;
                int y;
                if (mask == 65535) {
                    x = leftX - (leftSpan * distance >> 8);
                    y = baseY + (leftDrop * distance >> 8);
                } else {
                    x = rightX + (rightSpan * distance >> 8);
                    y = baseY + (rightDrop * distance >> 8);
                }

                int frame;
                // Level index from depth. For depth 5000, scale = 2457600/5000 = 491, and 9 * 491
                // >> 9 = 8, minus 1 gives level 7. Depths at or below about 4800 give full size,
                // 8.
                if ((frame = (9 * scale >> 9) - 1) < 0) {
                    frame = 0;
                }

                if (frame > 8) {
                    frame = 8;
                }

                Image image;
                // Drawn bottom-centred (anchor 33), only if the image exists and its box meets the
                // view.
                if (sprites[spriteId] != null && (image = sprites[spriteId][frame]) != null && x < viewX + viewWidth && y < viewY + viewHeight
                        && x + image.getWidth() > viewX && y + image.getHeight() > viewY) {
                    g.drawImage(image, x, y, 33);
                }

                random = random * -1644122275 - 1644122275;
            }
        }

    }

    // 画道路两侧的斜坡
    private static void drawBanks(Graphics g, int leftNear, int leftFar, int rightNear, int rightFar, int leftSpan, int prevLeftSpan, int rightSpan, int prevRightSpan, int leftDrop, int prevLeftDrop, int rightDrop, int prevRightDrop, int nearY, int farY, int shade, int flags, int segment) {
        int leftLight = -1;
        int leftDark;
        if ((flags & 0x2000) != 0) {
            leftDark = 5200683;
            leftLight = 9345645;
            setBlendedColor(leftDark, leftLight, shade, g);
            fillTriangle(leftFar, farY, leftFar - prevLeftSpan, farY + prevLeftDrop, leftNear, nearY, 1, g);
            fillTriangle(leftNear - leftSpan, nearY + leftDrop, leftFar - prevLeftSpan, farY + prevLeftDrop, leftNear, nearY, 1, g);
        } else if ((flags & 0x20) != 0) {
            leftDark = 4742973;
            leftLight = 7979865;
            setBlendedColor(leftDark, leftLight, shade, g);
            fillTriangle(leftFar, farY, leftFar - prevLeftSpan, farY + prevLeftDrop, leftNear, nearY, 1, g);
            fillTriangle(leftNear - leftSpan, nearY + leftDrop, leftFar - prevLeftSpan, farY + prevLeftDrop, leftNear, nearY, 1, g);
        } else if ((flags & 0x80) != 0) {
            leftDark = 4742973;
            leftLight = 7979865;
            setBlendedColor(leftDark, leftLight, shade, g);
            fillTriangle(leftFar, farY, leftFar - prevLeftSpan, farY + prevLeftDrop, leftNear, nearY, 1, g);
            fillTriangle(leftNear - leftSpan, nearY + leftDrop, leftFar - prevLeftSpan, farY + prevLeftDrop, leftNear, nearY, 1, g);
        }

        int rightDark;
        int rightLight;
        if ((flags & 0x200000) != 0) {
            rightDark = 5200683;
            rightLight = 9345645;
        } else if ((flags & 0x400000) != 0) {
            rightDark = 4742973;
            rightLight = 7979865;
        } else {
            if ((flags & 0x1000000) == 0) {
                return;
            }
            rightDark = 4742973;
            rightLight = 7979865;
        }

        // The colour is reused when the right bank has the same light colour as the left. A left
        // side with no flag leaves `leftLight` at -1, which forces a `setColor`.
        if (leftLight != rightLight) {
            setBlendedColor(rightDark, rightLight, shade, g);
        }

        fillTriangle(rightFar, farY, rightFar + prevRightSpan, farY + prevRightDrop, rightNear, nearY, 1, g);
        fillTriangle(rightNear + rightSpan, nearY + rightDrop, rightFar + prevRightSpan, farY + prevRightDrop, rightNear, nearY, 1, g);
    }

    // 画隧道两侧的墙块
    private static void drawSideBlocks(Graphics g, int leftNear, int leftFar, int rightNear, int rightFar, int nearHeight, int farHeight, int nearY, int farY, int shade) {
        setBlendedColor(1579032, 15785180, shade, g);
        int left = leftFar;
        if (leftFar > leftNear) {
            left = leftNear;
        }

        int leftWidth;
        if ((leftWidth = leftFar - leftNear) < 0) {
            leftWidth = -leftWidth;
        }

        g.fillRect(left, nearY - farHeight, leftWidth, farHeight);
        int right = rightFar;
        if (rightFar > rightNear) {
            right = rightNear;
        }

        int heightDiff;
        if ((heightDiff = nearHeight - farHeight) < 0) {
            heightDiff = -heightDiff;
        }

        int rightWidth;
        if ((rightWidth = rightNear - rightFar) < 0) {
            rightWidth = -rightWidth;
        }

        g.fillRect(right, nearY - nearHeight, rightWidth, nearHeight);
        g.fillRect(left, nearY - nearHeight, right - left, heightDiff + 1);
    }

    // 由远到近逐行画出路面、护栏和事件
    public static final void drawScene(Graphics g, int effects) {
        int roadDark;
        int roadLight;
        int curbDark;
        int curbLight;
        int lineDark;
        int lineLight;
        switch (theme) {
            case 1:
                roadDark = 4018768;
                roadLight = 10724489;
                curbDark = 14803146;
                curbLight = 12829635;
                lineDark = 2437167;
                lineLight = 5793887;
                break;
            case 2:
                roadDark = 5726822;
                roadLight = 12046036;
                curbDark = 11382450;
                curbLight = 11317938;
                lineDark = 2437167;
                lineLight = 5793887;
                break;
            default:
                roadDark = 4018768;
                roadLight = 10724489;
                curbDark = 14803146;
                curbLight = 12829635;
                lineDark = 2437167;
                lineLight = 5793887;
                break;
        }

        g.setClip(viewX, viewY, viewWidth, viewHeight);
        // One segment before the camera's segment. For example, with `cameraTrackPos` 10240 and
        // distance 3200, row 0 is segment 9 at depth 9216 - 10240 + 3200 = 2176, row -2 lies at
        // depth 128, and row -3 at -896 is skipped.
        int firstSegment = (cameraTrackPos >> 10) - 1;
        int roadOffset = 0;
        int railHeight = 0;
        int centerX = 0;
        int roadY = 0;
        int leftDrop = 0;
        int rightDrop = 0;
        int halfRoad = 0;
        int shoulder = 0;
        int leftSpan = 0;
        int rightSpan = 0;
        int wallHeight = 0;
        int prevRailHeight = 0;
        int prevCenterX = 0;
        int prevY = 0;
        int prevLeftDrop = 0;
        int prevRightDrop = 0;
        int prevHalfRoad = 0;
        int prevShoulder = 0;
        int prevLeftSpan = 0;
        int prevRightSpan = 0;
        int prevWallHeight = 0;
        int flags = 0;
        horizonY = viewHeight + viewY;
        for (int row = 40; row > -4; row--) {
            int segment = firstSegment + row;
            // 上一行算过几何的话，把它留作这一行的远端
            if (row + 1 < farCutoffA || row + 1 < farCutoffB && (segment + 1 & 1) == 0 || (segment + 1 & 3) == 0 || row + 1 > 37) {
                prevRailHeight = railHeight;
                prevCenterX = centerX;
                prevY = roadY;
                prevLeftDrop = leftDrop;
                prevRightDrop = rightDrop;
                prevHalfRoad = halfRoad;
                prevShoulder = shoulder;
                prevLeftSpan = leftSpan;
                prevRightSpan = rightSpan;
                prevWallHeight = wallHeight;
            }
            int depth = (segment << 10) - cameraTrackPos + cameraDistance;
            // Skips segments outside the track data (4 segments per terrain entry) and any at or
            // behind the camera plane.
            if (segment >= 0 && segment < terrainHeights.length << 2 && depth > 4) {
                roadY = (viewHeight + roadOffset >> 1) + viewY;
                int size;
                // Taller screens use a larger wall scale. The wall height then shrinks linearly
                // with the row, reaching 0 at row 64.
                if (GameMIDlet.screenHeight > 200) {
                    size = 1100 * (viewScale << 10) / depth;
                } else {
                    size = 768 * (viewScale << 10) / depth;
                }
                wallHeight = (size >> 6) * (64 - row) >> 6;
                if (row < farCutoffA || row < farCutoffB && (segment & 1) == 0 || (segment & 3) == 0 || row > 37) {
                    // `perspective` is `viewScale * 4096 / depth`. With `viewScale` 100 and depth
                    // 4096 it is 100, so `roadWidth` = 3000 * 100 >> 9 = 585 pixels; at depth
                    // 40960 it is 58.
                    int perspective = (viewScale << 10) / (depth >> 2);
                    int roadWidth = 3000 * perspective >> 9;
                    // The 16-bit height difference to the camera eye is cast to `short`, so it
                    // wraps like the 16-bit heights stored in the track, and then it is scaled by
                    // `viewHeight / depth`.
                    roadOffset = (short) (cameraHeading - trackHeightShort(segment << 10)) * viewHeight / depth;
                    // Horizontal position is the curve bend since the camera's segment, scaled by
                    // `viewScale/2048`, plus the player's offset from the track centre, shrunk by
                    // perspective.
                    int screenX = ((short) (trackHeight(segment << 10) - trackHeight(cameraTrackPos)) * viewScale >> 11)
                            + ((short) (trackHeight(cameraTrackPos) - cameraLateral) * perspective >> 9) + viewX;
                    centerX = (viewWidth >> 1) + screenX;
                    roadY = (viewHeight + roadOffset >> 1) + viewY;
                    halfRoad = roadWidth >> 1;
                    shoulder = 512 * perspective >> 9;
                    railHeight = 0;
                    int section = segment / terrainScale;
                    // Sections are counted in laps' worth of segments, so with 3 laps all laps
                    // share the same flag sequence. Each block of 64 sections uses one of the
                    // theme's four flag words.
                    flags = trackColors[theme][section >> 6 & 3];
                    leftSpan = roadWidth << 2;
                    rightSpan = roadWidth << 2;
                    // The bank drop is `(noise - 32) * 5 * roadWidth / 2048`, which gives slopes
                    // that rise or fall and are stable per segment. The right side uses a far-off
                    // seed so both sides differ.
                    leftDrop = roadWidth * (noiseValue(segment) - 32) * 5 >> 11;
                    rightDrop = roadWidth * (noiseValue(segment + 12811) - 32) * 5 >> 11;
                }
                if (roadY < horizonY) {
                    horizonY = roadY;
                }
                // The farthest row draws the backdrop and the background rain first, so everything
                // after paints over them.
                if (row == 40) {
                    drawBackground(roadY, g);
                    drawSky(g, true);
                } else {
                    int leftEdge = centerX - halfRoad;
                    int rightEdge = centerX + halfRoad;
                    int leftOuter = leftEdge - shoulder;
                    int rightOuter = rightEdge + shoulder;
                    if (row < 37) {
                        // Road strips are drawn only on rows whose geometry was just recomputed,
                        // so one strip covers all the skipped rows between them.
                        if (row >= 0 && (row < farCutoffA || row < farCutoffB && (segment & 1) == 0 || (segment & 3) == 0)) {
                            int prevLeftEdge = prevCenterX - prevHalfRoad;
                            int prevLeftOuter = prevLeftEdge - prevShoulder;
                            int prevRightEdge = prevCenterX + prevHalfRoad;
                            int prevRightOuter = prevRightEdge + prevShoulder;
                            int shade;
                            // The blend fraction grows with distance: row 20 gives 127, so far
                            // strips move toward each pair's second colour.
                            if ((shade = row * 255 / 40) < 0) {
                                shade = 0;
                            }
                            int segmentFlags = flags;
                            // Per-segment value 0 to 15 added to the shade, giving the road a
                            // fixed texture.
                            int noise = (segment * segment + segment) * -1644122275 - 1644122275 >> 10 & 0xf;
                            if ((segmentFlags & 0x800) != 0 || (segmentFlags & 0x40000000) != 0) {
                                if (row == 0) {
                                    // The nearest row stretches the walls out to the view edges,
                                    // so the tunnel closes around the camera.
                                    drawSideBlocks(g, viewX, prevLeftOuter, viewX + viewWidth, prevRightOuter, wallHeight, prevWallHeight, roadY, prevY, shade);
                                } else {
                                    drawSideBlocks(g, leftOuter, prevLeftOuter, rightOuter, prevRightOuter, wallHeight, prevWallHeight, roadY, prevY, shade);
                                }
                                // A wall lamp on every 8th segment, at three quarters of the wall
                                // height. At full size it uses the single image in bank 10;
                                // otherwise it uses the scaled bank 15. The x expression reduces
                                // to the current outer edge.
                                if ((segment & 7) == 0) {
                                    int frame;
                                    if ((frame = (9 * (2457600 / depth) >> 9) - 1) > 8) {
                                        frame = 8;
                                    }
                                    if (frame < 0) {
                                        frame = 0;
                                    }
                                    if (frame == 8) {
                                        g.drawImage(sprites[10][0], prevLeftOuter + (leftOuter - prevLeftOuter),
                                                roadY - wallHeight + (wallHeight >> 1) + (wallHeight >> 2), 33);
                                        g.drawImage(sprites[10][0], prevRightOuter + (rightOuter - prevRightOuter) - sprites[10][0].getWidth(),
                                                roadY - wallHeight + (wallHeight >> 1) + (wallHeight >> 2), 33);
                                    } else {
                                        g.drawImage(sprites[15][frame], prevLeftOuter + (leftOuter - prevLeftOuter),
                                                roadY - wallHeight + (wallHeight >> 1) + (wallHeight >> 2), 33);
                                        g.drawImage(sprites[15][frame], prevRightOuter + (rightOuter - prevRightOuter) - sprites[15][frame].getWidth(),
                                                roadY - wallHeight + (wallHeight >> 1) + (wallHeight >> 2), 33);
                                    }
                                }
                                // Every 64th segment inside a tunnel draws a portal: side blocks
                                // out to the view edges and a top band half the wall height deep.
                                if ((segment & 0x3f) == 0) {
                                    int leftExtra = 0;
                                    int rightExtra = 0;
                                    if (leftDrop > 0) {
                                        leftExtra = leftDrop;
                                    }
                                    if (rightDrop > 0) {
                                        rightExtra = rightDrop;
                                    }
                                    g.setColor(11513775);
                                    g.fillRect(viewX, roadY - wallHeight, leftOuter - viewX, wallHeight + leftExtra);
                                    g.fillRect(rightOuter, roadY - wallHeight, viewX + viewWidth - rightOuter, wallHeight + rightExtra);
                                    g.fillRect(viewX, roadY - wallHeight - (wallHeight >> 1), viewWidth, wallHeight >> 1);
                                }
                            }
                            // Banks go down before the road surface, so the road and curbs
                            // overdraw their inner edges.
                            drawBanks(g, leftOuter, prevLeftOuter, rightOuter, prevRightOuter, leftSpan, prevLeftSpan, rightSpan, prevRightSpan, leftDrop, prevLeftDrop, rightDrop, prevRightDrop, roadY, prevY, shade, segmentFlags,
                                    segment);
                            if ((segmentFlags & 0x800) == 0 && (segmentFlags & 0x40000000) == 0) {
                                setBlendedColor(roadDark, roadLight, shade + noise, g);
                            } else {
                                setBlendedColor(3621953, 5989989, shade + noise, g);
                            }
                            int fillLeft = prevLeftEdge;
                            if (prevLeftEdge > leftEdge) {
                                fillLeft = leftEdge;
                            }
                            int fillRight = prevRightEdge;
                            if (prevRightEdge < rightEdge) {
                                fillRight = rightEdge;
                            }
                            // Far strips taller than a pixel are drawn as trapezoids in two bands,
                            // with their edges halfway into the shoulders. Other strips use one
                            // rectangle spanning the wider of the two rows' road edges. The `prevY
                            // <= roadY` test skips strips where the road turns back up past a
                            // crest.
                            if (row > farCutoffA && roadY - prevY > 1) {
                                fillTrapezoid(prevLeftEdge + prevLeftOuter >> 1, prevRightEdge + prevRightOuter >> 1, leftEdge + leftOuter >> 1, rightEdge + rightOuter >> 1, prevY, roadY,
                                        roadY - prevY >> 1, g);
                            } else if (prevY <= roadY) {
                                g.fillRect(fillLeft, prevY, fillRight - fillLeft, roadY - prevY);
                            }
                            // Because 513 is 512 + 1, `segment * 513 & 7` equals `segment & 7`, so
                            // markings appear on segments 0 and 1 of every 8. They are three
                            // pixels thick on rows below 13, two below 26, and one farther out.
                            if ((segment * 513 & 7) < 2) {
                                setBlendedColor(lineDark, lineLight, shade + noise, g);
                                // Position picker in 0 to 11 that changes every two segments; the
                                // line is placed at 4/(lane+1) of the road width from the left
                                // edge.
                                int lane = (segment >> 1) * 31343 % 12;
                                int topX = prevLeftEdge + (prevRightEdge - prevLeftEdge << 2) / (lane + 1);
                                int bottomX = leftEdge + (rightEdge - leftEdge << 2) / (lane + 1);
                                if (row < 13) {
                                    g.drawLine(topX - 1, prevY, bottomX - 1, roadY);
                                }
                                g.drawLine(topX, prevY, bottomX, roadY);
                                if (row < 26) {
                                    g.drawLine(topX + 1, prevY, bottomX + 1, roadY);
                                }
                                // Likewise `segment * 513 & 0x17` equals `segment & 0x17`, so a
                                // second line, offset by a quarter of the road width, appears only
                                // when bit 4 and the low three bits are clear.
                                if ((segment * 513 & 0x17) == 0) {
                                    int secondTopX = (prevRightEdge - prevLeftEdge >> 2) + prevLeftEdge + (prevRightEdge - prevLeftEdge << 2) / (lane + 1);
                                    int secondBottomX = (rightEdge - leftEdge >> 2) + leftEdge + (rightEdge - leftEdge << 2) / (lane + 1);
                                    if (row < 13) {
                                        g.drawLine(secondTopX - 1, prevY, secondBottomX - 1, roadY);
                                    }
                                    g.drawLine(secondTopX, prevY, secondBottomX, roadY);
                                    if (row < 26) {
                                        g.drawLine(secondTopX + 1, prevY, secondBottomX + 1, roadY);
                                    }
                                }
                            }
                            if ((segmentFlags & 0x800) == 0 && (segmentFlags & 0x40000000) == 0) {
                                // Curbs switch colour pair every two segments. Tunnels use one
                                // fixed pair instead.
                                if ((segment & 2) == 0) {
                                    setBlendedColor(curbDark, curbLight, shade + noise, g);
                                } else {
                                    setBlendedColor(16711680, 3809312, shade + noise, g);
                                }
                            } else {
                                setBlendedColor(6119010, 6054498, shade + noise, g);
                            }
                            // Curbs fill from the outer edge to the road edge, overlapping each by
                            // a pixel, with one-pixel bands.
                            fillTrapezoid(prevLeftOuter - 1, prevLeftEdge + 1, leftOuter - 1, leftEdge + 1, prevY, roadY, 1, g);
                            fillTrapezoid(prevRightEdge - 1, prevRightOuter + 1, rightEdge - 1, rightOuter + 1, prevY, roadY, 1, g);
                            if ((flags & 0x2000000) != 0 || (flags & 0x800000) != 0) {
                                int railLeft = leftEdge - (shoulder << 1);
                                int railRight = rightEdge + (shoulder << 1);
                                int prevRailLeft = prevLeftEdge - (prevShoulder << 1);
                                int prevRailRight = prevRightEdge + (prevShoulder << 1);
                                int railY = roadY;
                                int prevRailY = prevY;
                                // Simplifies to `viewScale * 1024 / depth`. With `viewScale` 100
                                // and depth 4096: 1024 * 51200 / 4096 = 12800, doubled to 25600,
                                // and 25600 >> 10 = 25 pixels.
                                railHeight = (1024 * (viewScale << 9) / depth * 2 >> 5) >> 5;
                                int lineCount = 1;
                                if (row < 26) {
                                    lineCount += 2;
                                }
                                if (row < 13) {
                                    lineCount += 2;
                                }
                                // Rails are drawn as 1, 3 or 5 stacked lines by distance, centred
                                // on the rail height. In the thicker versions the top line is
                                // lighter and the bottom line darker.
                                for (int line = 0; line < lineCount; line++) {
                                    g.setColor(8095105);
                                    if (lineCount == 3 && line == 2) {
                                        g.setColor(11776947);
                                    }
                                    if (lineCount == 5) {
                                        if (line == 4) {
                                            g.setColor(11776947);
                                        }
                                        if (line == 0) {
                                            g.setColor(5131854);
                                        }
                                    }
                                    g.drawLine(prevRailRight, prevRailY - prevRailHeight - line + (lineCount >> 1), railRight,
                                            railY - railHeight - line + (lineCount >> 1));
                                    g.drawLine(prevRailLeft, prevRailY - prevRailHeight - line + (lineCount >> 1), railLeft,
                                            railY - railHeight - line + (lineCount >> 1));
                                }
                                // Posts on every other segment. On flag 0x2000000, segments at 32
                                // modulo 64 get a full gantry across the road instead.
                                if ((segment & 1) == 0) {
                                    if ((flags & 0x2000000) != 0 && (segment & 0x3f) == 32) {
                                        g.setColor(14217451);
                                        g.fillRect(railLeft, railY - railHeight + (railHeight >> 4), railRight - railLeft, railHeight >> 4);
                                        g.setColor(14217451);
                                        g.fillRect(railRight, railY - railHeight, railHeight >> 4, railHeight);
                                        g.setColor(14217451);
                                        g.fillRect(railLeft - (railHeight >> 4), railY - railHeight, railHeight >> 4, railHeight);
                                    } else {
                                        g.setColor(14217451);
                                        g.fillRect(railRight - 2, railY - railHeight, 2, railHeight);
                                        g.fillRect(railLeft, railY - railHeight, 2, railHeight);
                                        g.setColor(8095105);
                                        g.fillRect(railRight - 4, railY - railHeight, 2, railHeight);
                                        g.fillRect(railLeft - 2, railY - railHeight, 2, railHeight);
                                    }
                                    // Every 8th segment gets posts below the rails, using the left
                                    // bank drop as the post height.
                                    if (((flags & 0x800000) != 0 || (flags & 0x2000000) != 0) && (segment & 7) == 0) {
                                        int postHeight = leftDrop;
                                        g.setColor(14217451);
                                        g.fillRect(railRight - (postHeight >> 3), roadY, postHeight >> 3, postHeight);
                                        g.fillRect(railLeft, roadY, postHeight >> 3, postHeight);
                                    }
                                }
                            }
                        }
                        // Roadside sprites are tried on every even segment, not only on rows whose
                        // geometry was recomputed.
                        if ((segment & 1) == 0) {
                            drawRoadsideSprites(flags, segment, depth, leftSpan, leftDrop, rightSpan, rightDrop, leftOuter, rightOuter, roadY, g);
                        }
                    }
                    int[] event;
                    // `findEvent` hands back entries from the far end of the row's chain first, so
                    // within one depth the farther objects are painted first. Clearing [3] and [5]
                    // empties the slot for the next frame.
                    while ((event = findEvent(row)) != null && event[3] != 0) {
                        drawEvent(event, g);
                        event[3] = 0;
                        event[5] = 0;
                    }
                }
            }
        }
        // Frees all overflow rows for the next frame's `addEvent` calls.
        eventCount = 44;
        if ((effects & 1) != 0) {
            drawHorizon(g);
        }
        drawSky(g, false);
    }

    // 按深度把绘制事件放进槽位，同一槽位用链表串起来
    public static final void addEvent(int x, int position, int height, int type, int size, int steer, int spriteIndex) {
        int slot = (position - cameraTrackPos >> 10) + 4;
        int next = 0;
        int target = slot;
        if (slot > 2 && slot < 41) {
            if (eventSlots[slot][3] != 0) {
                // When all 36 overflow rows are in use, further items sharing an occupied depth
                // are dropped for this frame.
                if (eventCount >= 80) {
                    return;
                }
                target = eventCount;
                eventSlots[target][5] = 0;
                eventSlots[target][3] = 0;
                eventCount++;
                while (true) {
                    if (eventSlots[slot][1] > position) {
                        next = target;
                        int[] swap = eventSlots[slot];
                        eventSlots[slot] = eventSlots[target];
                        eventSlots[target] = swap;
                        target = slot;
                        break;
                    }
                    if (eventSlots[slot][5] == 0) {
                        break;
                    }
                    slot = eventSlots[slot][5];
                }
                eventSlots[slot][5] = target;
            }
            int[] entry = eventSlots[target];
            entry[0] = x;
            entry[1] = position;
            entry[2] = height;
            entry[3] = type + 1;
            entry[4] = size;
            entry[6] = steer;
            entry[7] = spriteIndex;
            entry[5] = next;
        }
    }

    /**
     * Returns the last entry of the chain for `row + 4` and unlinks it from its predecessor. Once
     * only the head remains, the head itself is returned. Null means the slot is empty (type 0).
     * Repeated calls therefore yield the farthest item first.
     */
    static final int[] findEvent(int row) {
        int slot;
        if ((slot = row + 4) >= 0 && slot < 80 && eventSlots[slot][3] != 0) {
            if (eventSlots[slot][5] != 0) {
                int previous = slot;
                for (; eventSlots[slot][5] != 0; slot = eventSlots[slot][5]) {
                    previous = slot;
                }
                eventSlots[previous][5] = 0;
            }
            return eventSlots[slot];
        }
        return null;
    }

    /**
     * Drops only the theme backdrop and the level data. Other sprite banks stay loaded for the
     * next race.
     */
    public static final void releaseImages() {
        if (sprites != null) {
            sprites[9][0] = null;
            if (sprites[8][0] != null) {
                sprites[8][0] = null;
            }
        }

        eventSlots = null;
        objectSpawns = null;
        terrainHeights = null;
    }

    /**
     * Picks a steering frame from `event[6]`, which lies in -256 to 256. Below 256 in magnitude it
     * uses `steer * 5 / 128` clamped to plus or minus 4, and full lock gives plus or minus 5. For
     * example, steer 200 gives 1000/128 = 7, clamped to 4. Any non-zero steer that rounds to frame
     * 0 is forced to plus or minus 1, so the straight frame is used only at exactly 0.
     */
    static final void drawCar(int[] event, int screenX, int screenY, Graphics g) {
        lastDrawY = screenY;
        int centerX = screenX;
        int centerY = screenY;
        Image body;
        if ((body = sprites[5][0]) == null) {
            return;
        }
        Image wheels = sprites[32][0];
        alertOffset = 100;
        int drawY = screenY - 50;
        int steer = event[6];
        int spriteIndex = event[7];
        int frame;
        if (steer < 256 && steer > -256) {
            if ((frame = steer * 5 / 128) > 4) {
                frame = 4;
            }
            if (frame < -4) {
                frame = -4;
            }
        } else {
            frame = steer * 5 / 256;
        }
        if (frame > 5) {
            frame = 5;
        }
        if (frame < -5) {
            frame = -5;
        }
        if (frame == 0) {
            if (steer > 0) {
                frame = 1;
            }
            if (steer < 0) {
                frame = -1;
            }
        }
        // Faster cars bounce the wheels on a shorter cycle: 2 frames above 25000, 3 above 13500,
        // else 4.
        int bounceCycle = 4;
        if (cars[0][4] > 25000) {
            bounceCycle = 2;
        } else if (cars[0][4] > 13500) {
            bounceCycle = 3;
        }
        int bounce = frameCounter % bounceCycle;
        if (bounceCycle == 2 && frameCounter % 4 == 0) {
            bounce++;
        }
        int direction = frame;
        if (spinning) {
            int spinFrame;
            // Spin frames run from 0 to 11 as the spin timer falls from about 1000 to 0; a timer
            // of 500 gives frame 5.
            if ((spinFrame = 11 - 12 * cars[0][32] / 1000) < 0) {
                spinFrame = 0;
            }
            int spinLeft = screenX - 50;
            int spinTop = drawY - 50;
            Image spinImage = sprites[7][0];
            if (frame < 0) {
                spinImage = sprites[31][0];
            }
            drawRotated(g, spinImage, spinLeft, spinTop + 6, spinFrame, carCrash, 100);
            return;
        }
        int left;
        int top;
        if (spriteIndex == 0) {
            left = screenX - 50;
            top = drawY - 50;
            if (frame < 0) {
                body = sprites[6][0];
                wheels = sprites[33][0];
                // Left-turn frames use their own images and tables, indexed 0 to 4: frame -1 maps
                // to 0 and -5 to 4.
                frame = -frame - 1;
            }
            // 急转弯时在车下画半透明的阴影
            if (direction == 5 || direction == -5) {
                // Uses the Nokia UI `DirectGraphics` `fillPolygon`, whose colour argument carries
                // alpha in the top byte, so the shadow darkens with `damage` (0 to 200).
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                int[] outline = {18, 24, 40, 30};
                directGraphics.fillPolygon(new int[]{centerX + outline[0] * direction / 4, centerX + outline[1] * direction / 4,
                        centerX + outline[2] * direction / 4, centerX + outline[3] * direction / 4}, 0,
                        new int[]{centerY, centerY + 7, centerY + 7, centerY - 3}, 0, 4, damage << 24);
            }
            // Limits drawing to the 100-pixel frame box around the car; `drawClipped` later resets
            // the clip to the view.
            g.setClip(left, top + 6, 100, 100);
        } else {
            body = sprites[spriteIndex][0];
            left = screenX - 50;
            top = drawY - 50;
        }
        byte[] bodyFrames = carStraight;
        int bodyFrame = frame;
        if (direction < 0) {
            bodyFrames = carLeft;
        }
        // A non-zero sprite index (2 while boosting nearly straight) swaps the whole body for that
        // bank and frame 0 of `carBoost`.
        if (spriteIndex != 0) {
            bodyFrames = carBoost;
            bodyFrame = 0;
        }
        drawRotated(g, body, left, top + 6, bodyFrame, bodyFrames, 100);
        // Wheels are skipped on the last frame of each bounce cycle and whenever the car is
        // standing still.
        if (wheels != null && frameCounter % bounceCycle != bounceCycle - 1 && cars[0][4] > 0) {
            byte[] wheelFrames = wheelStraight;
            if (direction < 0) {
                wheelFrames = wheelLeft;
            }
            drawRotated(g, wheels, left, top + 6 - bounce, frame, wheelFrames, 100);
        }
    }

    /**
     * Projects one queued item and draws it bottom-centred. The projection equals `drawScene`'s,
     * carried with 8 more fractional bits: both reduce to an offset times `viewScale * 8 / depth`.
     * Types 1 to 4 are obstacle and debris sprites. 200 is the player car, 203 a checkered stripe
     * across the road, 205 and 207 to 210 opponent sprites, and 211 to 213 particles whose frame
     * comes from their age.
     */
    private static void drawEvent(int[] event, Graphics g) {
        int type = event[3] - 1;
        event[3] = 0;
        // Stored types are offset by one, so this is an event queued with type 0; `update` leaves
        // obstacle slots at type 0 when they are free.
        if (type == 0) {
            return;
        }
        int lateral = event[0];
        int position = event[1];
        int height = event[2];
        int trackX = trackHeight(position);
        int depth;
        if ((depth = position - cameraTrackPos + cameraDistance) <= 4) {
            return;
        }
        int perspective = (viewScale << 18) / (depth >> 2);
        int offsetY = (short) (cameraHeading - height) * viewHeight / depth;
        int offsetX = ((short) (trackX - trackHeight(cameraTrackPos)) * viewScale >> 11)
                + ((short) (trackHeight(cameraTrackPos) - cameraLateral + lateral - trackX) * perspective >> 17);
        int screenX = (viewWidth >> 1) + offsetX + viewX;
        int screenY = (viewHeight + offsetY >> 1) + viewY;
        int frame;
        if ((frame = (9 * (2457600 / depth) >> 9) - 1) > 8) {
            frame = 8;
        }
        if (frame < 0) {
            frame = 0;
        }
        int spriteId;
        switch (type) {
            case 1:
                spriteId = 17;
                break;
            case 2:
                spriteId = 1;
                break;
            case 3:
                spriteId = 0;
                break;
            case 4:
                spriteId = 23;
                break;
            case 200:
                // `drawCar` narrows the clip to the car box, so the view clip is restored before
                // returning.
                drawCar(event, screenX, screenY, g);
                g.setClip(viewX, viewY, viewWidth, viewHeight);
                return;
            case 203: {
                // 画黑白相间的横线标记
                int nearWidth = 3000 * perspective >> 17;
                int farDepth = position - cameraTrackPos + cameraDistance - 1024;
                int farPerspective = (viewScale << 18) / (farDepth >> 2);
                int farWidth = 3000 * farPerspective >> 17;
                int farOffsetY = (short) (cameraHeading - height) * viewHeight / farDepth;
                int farOffsetX = ((short) (trackX - trackHeight(cameraTrackPos)) * viewScale >> 11)
                        + ((short) (trackHeight(cameraTrackPos) - cameraLateral + lateral - trackX) * farPerspective >> 17);
                int farScreenX = (viewWidth >> 1) + farOffsetX + viewX;
                int farScreenY = (viewHeight + farOffsetY >> 1) + viewY;
                int nearStep = nearWidth << 8 >> 4;
                int nearX = screenX - (nearWidth >> 1) << 8;
                int farStep = farWidth << 8 >> 4;
                int farX = farScreenX - (farWidth >> 1) << 8;
                int midStep = nearStep + farStep >> 1;
                int midX = nearX + farX >> 1;
                int midY = screenY + (farScreenY - screenY >> 1);
                for (int i = 0; i < 16; i++) {
                    g.setColor((i & 1) == 0 ? 13487565 : 4539717);
                    fillTrapezoid(nearX >> 8, nearX + nearStep >> 8, midX >> 8, midX + midStep >> 8, screenY, midY, 1, g);
                    g.setColor((i & 1) == 0 ? 4539717 : 13487565);
                    fillTrapezoid(midX >> 8, midX + midStep >> 8, farX >> 8, farX + farStep >> 8, midY, farScreenY, 1, g);
                    nearX += nearStep;
                    farX += farStep;
                    midX += midStep;
                }
                return;
            }
            case 205:
                spriteId = 22;
                break;
            case 207:
                spriteId = 24;
                break;
            case 208:
                spriteId = 25;
                break;
            case 209:
                spriteId = 26;
                break;
            case 210:
                spriteId = 30;
                break;
            case 211:
            case 212: {
                // Type 211 uses bank 3 and 212 bank 4, with the frame set by age / 100 instead of
                // distance.
                spriteId = type - 211 + 3;
                if ((frame = event[4] / 100) > sparkFrames - 1) {
                    frame = sparkFrames - 1;
                }
                break;
            }
            case 213: {
                int size;
                if ((size = event[4] / 100) > sparkFrames - 1) {
                    size = sparkFrames - 1;
                }
                spriteId = 12 + size;
                break;
            }
            default:
                return;
        }
        g.drawImage(sprites[spriteId][frame], screenX, screenY, 33);
    }

    /**
     * Interpolates the high half-word (the accumulated curve) between entries `position >> 12` and
     * the next, using the low 12 bits. For example, entries 1000 and 1400 at `position & 4095` =
     * 2048 give 1000 + (400 * 2048 >> 12) = 1200. Positions before the start or at the last entry
     * return 0.
     */
    public static final int trackHeight(int position) {
        int index;
        if ((index = position >> 12) < 0 || index + 1 >= terrainHeights.length) {
            return 0;
        }

        short delta = (short) ((terrainHeights[index + 1] >> 16) - (terrainHeights[index] >> 16));
        return (delta * (position & 4095) >> 12) + (terrainHeights[index] >> 16);
    }

    /**
     * Same interpolation on the low half-word, each side read as signed 16-bit, so heights run
     * from -32768 to 32767.
     */
    public static final int trackHeightShort(int position) {
        int index;
        if ((index = position >> 12) < 0 || index + 1 >= terrainHeights.length) {
            return 0;
        }

        short delta = (short) terrainHeights[index + 1];
        delta = (short) (delta - (short) terrainHeights[index]);
        return (delta * (position & 4095) >> 12) + (short) terrainHeights[index];
    }

    /**
     * Edges are stepped in 16.16 fixed point, and `step` rows are filled per band. `step` is
     * capped to the total height, so a 4-row trapezoid with step 2 is drawn as two 2-row bands.
     * Zero or negative height draws nothing, and bands stop at the view bottom. Left ends are
     * clamped to 0 and right ends to the view's right edge.
     */
    public static final void fillTrapezoid(int topLeft, int topRight, int bottomLeft, int bottomRight, int top, int bottom, int step, Graphics g) {
        int rows = bottom - top;
        if (step > bottom - top) {
            step = bottom - top;
        }
        if (rows > 0) {
            int leftStep = (bottomLeft - topLeft << 16) / rows;
            int rightStep = (bottomRight - topRight << 16) / rows;
            int left = topLeft << 16;
            int right = topRight << 16;
            for (int y = top; y < bottom && y < viewHeight + viewY; y += step) {
                int from = left >> 16;
                int to = right >> 16;
                if (from < 0) {
                    from = 0;
                }
                if (to > viewX + viewWidth) {
                    to = viewX + viewWidth;
                }
                if (from < viewWidth && to >= 0) {
                    g.fillRect(from, y, to - from, step);
                }
                left += leftStep * step;
                right += rightStep * step;
            }
        }
    }

    /**
     * Sorts the vertices by y with three compare-swaps. It then fills the upper half (y1 to y2)
     * and the lower half (y2 to y3) one row at a time, with edges in 18-bit fixed point, so
     * coordinates must stay within about plus or minus 8191. Triangles wholly below or above the
     * view, or with no height, are skipped.
     */
    public static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int step, Graphics g) {
        if (y3 < y2) {
            int swapY = y2;
            y2 = y3;
            y3 = swapY;
            int swapX = x2;
            x2 = x3;
            x3 = swapX;
        }
        if (y2 < y1) {
            int swapY = y2;
            y2 = y1;
            y1 = swapY;
            int swapX = x2;
            x2 = x1;
            x1 = swapX;
        }
        if (y3 < y2) {
            int swapY = y2;
            y2 = y3;
            y3 = swapY;
            int swapX = x2;
            x2 = x3;
            x3 = swapX;
        }
        if (y1 < viewHeight + viewY && y3 >= viewY && y3 != y1) {
            int upperLeft;
            int upperRight;
            int lowerLeftStep;
            int lowerLeft;
            int lowerRight;
            int lowerRightStep;
            int upperLeftStep;
            int upperRightStep;
            // With a distinct top vertex, the short edge toward v2 and the long edge toward v3
            // start together. Whichever has the smaller slope becomes the left edge, and the
            // lower-half edges swap with them.
            if (y2 > y1) {
                upperRight = upperLeft = x1 << 18;
                int shortStep = (x2 - x1 << 18) / (y2 - y1);
                int longStep = (x3 - x1 << 18) / (y3 - y1);
                if (y3 - y2 > 0) {
                    lowerLeftStep = (x3 - x2 << 18) / (y3 - y2);
                    lowerLeft = x2 << 18;
                    lowerRight = upperLeft + (y2 - y1) * longStep;
                    lowerRightStep = longStep;
                } else {
                    lowerLeftStep = 0;
                    lowerRightStep = 0;
                    lowerLeft = 0;
                    lowerRight = 0;
                }
                upperLeftStep = shortStep;
                upperRightStep = longStep;
                if (upperLeftStep > upperRightStep) {
                    int swapStep = upperLeftStep;
                    upperLeftStep = upperRightStep;
                    upperRightStep = swapStep;
                    int swapLowerStep = lowerLeftStep;
                    lowerLeftStep = lowerRightStep;
                    lowerRightStep = swapLowerStep;
                    int swapLower = lowerLeft;
                    lowerLeft = lowerRight;
                    lowerRight = swapLower;
                }
            } else {
                // Flat-top case: the two top vertices are ordered so x2 is left. Both lower edges
                // then run from them to v3, and the upper loop does nothing.
                if (x2 > x1) {
                    int swapX = x1;
                    x1 = x2;
                    x2 = swapX;
                }
                upperLeft = x2 << 18;
                upperRight = x1 << 18;
                lowerLeft = upperLeft;
                lowerRight = upperRight;
                upperLeftStep = 0;
                upperRightStep = 0;
                lowerRightStep = (x3 - x1 << 18) / (y3 - y1);
                if (y3 > y2) {
                    lowerLeftStep = (x3 - x2 << 18) / (y3 - y2);
                } else {
                    lowerLeftStep = 0;
                }
            }
            for (int y = y1; y < y2; y++) {
                int from = upperLeft >> 18;
                int to = upperRight >> 18;
                if (from < viewWidth + viewX && to >= viewX) {
                    if (from < viewX) {
                        from = viewX;
                    }
                    if (to > viewWidth + viewX) {
                        to = viewWidth + viewX;
                    }
                    // Each span is widened by a pixel on both sides, so adjoining triangles
                    // overlap instead of leaving gaps.
                    g.fillRect(from - 1, y, to - from + 2, 1);
                }
                upperLeft += upperLeftStep;
                upperRight += upperRightStep;
            }
            for (int y = y2; y < y3; y++) {
                int from = lowerLeft >> 18;
                int to = lowerRight >> 18;
                if (from < viewWidth + viewX && to >= viewX) {
                    if (from < viewX) {
                        from = viewX;
                    }
                    if (to > viewWidth + viewX) {
                        to = viewWidth + viewX;
                    }
                    g.fillRect(from - 1, y, to - from + 2, 1);
                }
                lowerLeft += lowerLeftStep;
                lowerRight += lowerRightStep;
            }
            return;
        }
    }

    // 读取赛道的弯道与坡度数据及物体刷新点，按圈数展开
    public static final void loadTrack(DataInputStream stream, int skipCount, int laps) {
        try {
            terrainScale = laps;
            stream.read();
            stream.skip(skipCount * 4);
            stream.skip(stream.readInt());
            short pointCount;
            // Room for every lap plus 55 padding entries. The padding repeats the last point, so
            // lookups past the finish stay flat.
            terrainHeights = new int[(pointCount = stream.readShort()) * laps + 55];
            int curve = 0;
            int height = 0;
            for (int i = 0; i < pointCount; i++) {
                int packed;
                // One byte per point. The low nibble minus 8 is the curve change, scaled by 64;
                // the high nibble minus 8 is the slope, scaled by 256. For example, a byte of 0x9A
                // adds 128 to the curve and 256 to the height.
                int curveDelta = ((packed = stream.read()) & 0xf) - 8;
                int slope = (packed >> 4) - 8;
                int curveStep = curveDelta * 16;
                int clampedSlope = slope;
                if (slope > 32) {
                    clampedSlope = 32;
                }
                if (clampedSlope < -32) {
                    clampedSlope = -32;
                }
                curve += curveStep << 2;
                height += clampedSlope << 8;
                terrainHeights[i] = curve << 16 | height & 0xffff;
                // Later laps repeat the same entries, so each lap has the same shape.
                for (int lap = 1; lap < laps; lap++) {
                    terrainHeights[i + pointCount * lap] = terrainHeights[i];
                }
            }
            for (int i = pointCount * laps; i < terrainHeights.length; i++) {
                terrainHeights[i] = terrainHeights[pointCount - 1];
            }
            short skippedCount = stream.readShort();
            for (int i = 0; i < skippedCount; i++) {
                stream.read();
                stream.readShort();
            }
            short spawnCount = stream.readShort();
            objectSpawns = new int[spawnCount * laps];
            int spawnPosition = 0;
            for (int i = 0; i < spawnCount; i++) {
                // Spawn positions are stored as deltas in terrain entries. Kinds 1 to 3 carry two
                // more bytes, a level and a lane.
                spawnPosition += stream.read();
                int kind = stream.read();
                int level = 0;
                int lane = 0;
                switch (kind) {
                    case 1:
                    case 2:
                    case 3:
                        level = stream.read();
                        lane = stream.read();
                        break;
                    default:
                        break;
                }
                objectSpawns[i] = level << 28 | kind << 20 | lane << 16 | spawnPosition;
                // Created anew for each spawn. When there are at least two laps, a kind 2 spawn
                // loses its kind in the first-lap and second-lap copies, keeping only its level,
                // so it appears from lap 3 on. Kind 1 loses its kind in the first lap only.
                int[] remaining = {2, 1, 0};
                for (int lap = 1; lap < laps; lap++) {
                    objectSpawns[i + spawnCount * lap] = level << 28 | kind << 20 | lane << 16 | spawnPosition + pointCount * lap;
                    if (lap == 1) {
                        if (kind == 2 && remaining[0] > 0) {
                            remaining[0]--;
                            objectSpawns[i] = level << 28 | spawnPosition;
                        }
                        if (kind == 2 && remaining[1] > 0) {
                            remaining[1]--;
                            objectSpawns[i + spawnCount * lap] = level << 28 | spawnPosition;
                        }
                    }
                }
                if (kind == 1) {
                    objectSpawns[i] = level << 28 | spawnPosition;
                }
            }
            return;
        } catch (Exception e) {
            return;
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    // 用调色板和索引像素拼出一张未压缩的PNG
    public static final byte[] buildPng(int[] palette, byte[] pixels, int width, int height) {
        // The sum matches the chunk layout: 41 bytes for the signature, header and palette chunk
        // header, the palette, then the palette CRC, 13 bytes of transparency chunk, the data
        // chunk's length and type, 7 bytes of zlib and block header, one filter byte per row plus
        // the pixels, the Adler-32, the data CRC, and 12 bytes of end chunk.
        byte[] png = new byte[41 + 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height + 4 + 4 + 12];
        int pos = 0;
        ++pos;
        png[0] = -119;
        ++pos;
        png[1] = 80;
        ++pos;
        png[2] = 78;
        ++pos;
        png[3] = 71;
        ++pos;
        png[4] = 13;
        ++pos;
        png[5] = 10;
        ++pos;
        png[6] = 26;
        ++pos;
        png[7] = 10;
        pos += 3;
        ++pos;
        png[11] = 13;
        ++pos;
        png[12] = 73;
        ++pos;
        png[13] = 72;
        ++pos;
        png[14] = 68;
        ++pos;
        png[15] = 82;
        pos += 2;
        ++pos;
        png[18] = (byte) (width >> 8);
        ++pos;
        png[19] = (byte) width;
        pos += 2;
        ++pos;
        png[22] = (byte) (height >> 8);
        ++pos;
        png[23] = (byte) height;
        ++pos;
        png[24] = 8;
        ++pos;
        png[25] = 3;
        pos += 3;
        // The header CRC covers the chunk type and the 13 data bytes, 17 bytes starting at offset
        // 12.
        int headerCrc = crc32(png, 12, 17);
        ++pos;
        png[29] = (byte) (headerCrc >> 24);
        ++pos;
        png[30] = (byte) (headerCrc >> 16);
        ++pos;
        png[31] = (byte) (headerCrc >> 8);
        ++pos;
        png[32] = (byte) headerCrc;
        int paletteSize = palette.length * 3;
        pos += 2;
        ++pos;
        png[35] = (byte) (paletteSize >> 8);
        ++pos;
        png[36] = (byte) paletteSize;
        ++pos;
        png[37] = 80;
        ++pos;
        png[38] = 76;
        ++pos;
        png[39] = 84;
        ++pos;
        png[40] = 69;

        for (int i = 0; i < palette.length; ++i) {
            png[pos++] = (byte) (palette[i] >> 24);
            png[pos++] = (byte) (palette[i] >> 16);
            png[pos++] = (byte) (palette[i] >> 8);
        }

        // The chunk CRC covers the four type bytes plus the palette data.
        int paletteCrc = crc32(png, pos - paletteSize - 4, paletteSize + 4);
        png[pos++] = (byte) (paletteCrc >>> 24);
        png[pos++] = (byte) (paletteCrc >>> 16);
        png[pos++] = (byte) (paletteCrc >>> 8);
        png[pos++] = (byte) paletteCrc;
        pos += 3;
        png[pos++] = 1;
        png[pos++] = 116;
        png[pos++] = 82;
        png[pos++] = 78;
        png[pos++] = 83;
        png[pos++] = 0;
        int alphaCrc = crc32(png, pos - 5, 5);
        png[pos++] = (byte) (alphaCrc >>> 24);
        png[pos++] = (byte) (alphaCrc >>> 16);
        png[pos++] = (byte) (alphaCrc >>> 8);
        png[pos++] = (byte) alphaCrc;
        int dataSize;
        int chunkSize = (dataSize = width * height + height) + 7 + 4;
        ++pos;
        png[pos++] = (byte) (chunkSize >> 16);
        png[pos++] = (byte) (chunkSize >> 8);
        png[pos++] = (byte) chunkSize;
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        png[pos++] = 120;
        png[pos++] = 1;
        png[pos++] = 1;
        png[pos++] = (byte) dataSize;
        png[pos++] = (byte) (dataSize >> 8);
        // A stored deflate block carries its 16-bit length and its one's complement, both
        // little-endian, unlike the big-endian chunk fields.
        int invertedSize = dataSize ^ 0xffff;
        png[pos++] = (byte) invertedSize;
        png[pos++] = (byte) (invertedSize >> 8);
        int source = 0;

        for (int row = 0; row < height; ++row) {
            // Filter type 0 is written before every row, so pixels are copied without prediction.
            png[pos++] = 0;

            for (int column = 0; column < width; ++column) {
                png[pos++] = pixels[source++];
            }
        }

        // The zlib checksum covers the filter bytes and the pixels, then the chunk CRC covers the
        // type plus all compressed bytes.
        int adler = adler32(png, pos - dataSize, dataSize);
        png[pos++] = (byte) (adler >>> 24);
        png[pos++] = (byte) (adler >>> 16);
        png[pos++] = (byte) (adler >>> 8);
        png[pos++] = (byte) adler;
        int dataCrc = crc32(png, pos - chunkSize - 4, chunkSize + 4);
        png[pos++] = (byte) (dataCrc >>> 24);
        png[pos++] = (byte) (dataCrc >>> 16);
        png[pos++] = (byte) (dataCrc >>> 8);
        png[pos++] = (byte) dataCrc;
        pos += 4;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        return png;
    }

    /**
     * Standard Adler-32. Both sums are reduced modulo 65521 after every byte, so no intermediate
     * overflows.
     */
    static final int adler32(byte[] data, int offset, int length) {
        int sumA = 1;
        int sumB = 0;
        int end = length + offset;

        for (int i = offset; i < end; ++i) {
            sumA = (sumA + (data[i] & 255)) % 65521;
            sumB = (sumB + sumA) % 65521;
        }

        return (sumB << 16) + sumA;
    }

    /**
     * Standard reflected CRC-32 with the 0xEDB88320 polynomial, starting from all ones and
     * inverted at the end, which is the form the PNG chunks need.
     */
    static final int crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];

            for (int entry = 0; entry < 256; ++entry) {
                int value = entry;

                for (int bit = 0; bit < 8; ++bit) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }

                    crcTable[entry] = value;
                }
            }
        }

        int crc = -1;
        int end = length + offset;

        for (int i = offset; i < end; ++i) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * Advances one tick in a fixed order: lap bookkeeping and timers per car, obstacle refill,
     * then the player, the opponents and pairwise collisions. Needs `setupRace` and stage 4, since
     * it divides by the finish line and reads `obstacles` and `objectSpawns`.
     */
    public final void update(int delta) {
        elapsedTime += delta;
        ++frameCounter;

        for (int i = 0; i < cars.length; ++i) {
            int prevLap = cars[i][16] * terrainScale / getFinishLine();
            int curLap = cars[i][1] * terrainScale / getFinishLine();
            if (curLap != prevLap) {
                if (i == 0) {
                    // lapsDone must stay below 4, the size of playerLapTimes; setupRace resets
                    // it.
                    playerLapTimes[lapsDone++] = cars[0][28];
                    // Queues event code 6 with `DCWheel2D` on each lap change by the player.
                    DCWheel2D.queueEvent(6, 0);
                }

                // Column 31 keeps the best completed lap time, and 0 means none yet. The lap timer
                // restarts except after the final lap.
                if (cars[i][28] < cars[i][31] || cars[i][31] == 0) {
                    cars[i][31] = cars[i][28];
                }

                if (curLap < terrainScale) {
                    cars[i][28] = 0;
                }
            }

            // Columns 15 and 16 keep this tick's start position for the swept tests. Timers 14 and
            // 21 count up, while 17 (boost), 30 (trailing), 12 and 32 (spin) count down and go
            // negative when idle.
            cars[i][15] = cars[i][0];
            cars[i][16] = cars[i][1];
            cars[i][14] += delta;
            cars[i][21] += delta;
            cars[i][17] -= delta;
            cars[i][30] -= delta;
            cars[i][12] -= delta;
            cars[i][32] -= delta;

            if (!singleRacer) {
                for (int j = 0; j < cars.length; ++j) {
                    // A car above speed 16200, within 700 laterally, and 2000 to 12000 units
                    // behind another car gets its trailing timer set to 500. Because the timer was
                    // just lowered by `delta`, exactly 500 only holds in the tick where trailing
                    // was detected.
                    if (i != j && cars[i][4] > 16200 && Math.abs(cars[i][0] - cars[j][0]) < 700 && cars[i][1] < cars[j][1] - 2000 && cars[i][1] > cars[j][1] - 12000) {
                        cars[i][30] = 500;
                        if (i == 0) {
                            rivalIndex = j;
                        }
                    }
                }
            }
            if (cars[i][1] < finishLine - 0) {
                cars[i][28] += delta;
            }
        }

        if (cars[0][1] > finishLine - 0) {
            DCWheel2D.queueEvent(0, 0);
        }

        // An obstacle more than 4096 units behind the player frees its slot. The slot then takes
        // the next spawn whose level is allowed. Kind 0 entries, including those stripped by
        // `loadTrack`, use up the spawn but leave the slot empty.
        for (int i = 0; i < obstacles.length; ++i) {
            if (obstacles[i][1] < cars[0][1] - 4096) {
                obstacles[i][3] = 0;
            }

            if (obstacles[i][3] == 0 && spawnCursor < objectSpawns.length) {
                int found = 0;
                int val = 0;
                int type = 0;
                while (found == 0 && spawnCursor < objectSpawns.length) {
                    val = objectSpawns[spawnCursor];
                    spawnCursor++;
                    type = val >> 20 & 0xFF;
                    int diff = val >>> 28;
                    switch (type) {
                        case 0:
                        default:
                            found = 1;
                            break;
                        case 1:
                            if (diff <= difficulty) found = 1; else type = 0;
                            break;
                        case 2:
                            if (diff <= difficulty) found = 1; else type = 0;
                            break;
                        case 3:
                            if (diff <= difficulty || diff == forcedType) found = 1; else type = 0;
                            break;
                    }
                }
                obstacles[i][3] = type;
                // The low 16 bits are a terrain entry index, turned into track units. The lane
                // nibble minus 5, times 1000, offsets from the track centre: lane 6 gives +1000.
                obstacles[i][1] = (val & 0xFFFF) << 12;
                obstacles[i][0] = ((val >> 16 & 0xF) - 5) * 1000 + trackHeight(obstacles[i][1]);
                obstacles[i][2] = trackHeightShort(obstacles[i][1]);
            }
        }

        updatePlayer(delta);
        updateOpponents(delta);
        resolveCollisions(delta);
    }

    /**
     * Handles steering with skid hold and spin, the speed model with its caps, forward motion,
     * road edges, obstacles and the player's lane column. Column 3 is steer (-2000 to 2000), 9 the
     * off-road flag, 18 time held past the soft limit, and 29 heat (0 to 256).
     */
    private void updatePlayer(int delta) {
        int[] player = cars[0];
        if (player[29] > 256) {
            player[29] = 256;
        }

        int turnRate;
        // Turn rate scales with speed, clamped to 112 to 450: speed 13500 gives 225. It is halved
        // while boosting.
        if ((turnRate = 450 * Math.abs(player[4]) / 27000) < 112) {
            turnRate = 112;
        } else if (turnRate > 450) {
            turnRate = 450;
        }

        if (player[17] > 0) {
            turnRate >>= 1;
        }

        int skidDelay = 900;
        if (theme == 1) {
            skidDelay = 600;
        }

        // Reversing direction turns at the full 450. Past the soft limit of 1600 the steer is held
        // there until the hold time exceeds `skidDelay`. It may then reach 2000, which builds
        // damage and queues event 3.
        if (!spinning && steerLeft) {
            if (player[3] > 0) {
                turnRate = 450;
            }

            player[3] -= turnRate * delta >> 6;
            if (player[3] < -1600) {
                player[18] += delta;
                if (player[18] > skidDelay) {
                    player[3] -= turnRate * delta >> 6;
                    if (player[3] < -2000) {
                        damage += delta >> 3;
                        if (damage > 200) {
                            damage = 200;
                        }

                        player[3] = -2000;
                        DCWheel2D.queueEvent(3, 0);
                    }
                } else {
                    player[3] = -1600;
                }
            }
        } else if (!spinning && steerRight) {
            if (player[3] < 0) {
                turnRate = 450;
            }

            player[3] += turnRate * delta >> 6;
            if (player[3] > 1600) {
                player[18] += delta;
                if (player[18] > skidDelay) {
                    player[3] += turnRate * delta >> 6;
                    if (player[3] > 2000) {
                        damage += delta >> 3;
                        if (damage > 200) {
                            damage = 200;
                        }

                        player[3] = 2000;
                        DCWheel2D.queueEvent(3, 0);
                    }
                } else {
                    player[3] = 1600;
                }
            }
        } else {
            // With no steer key held, damage clears and steer eases back toward 0 at 400 * delta /
            // 64 per tick, without crossing 0.
            damage = 0;
            if (!spinning) {
                if (player[3] > 0) {
                    player[3] -= 400 * delta >> 6;
                    if (player[3] < 0) {
                        player[3] = 0;
                    }
                } else if (player[3] < 0) {
                    player[3] += 400 * delta >> 6;
                    if (player[3] > 0) {
                        player[3] = 0;
                    }
                }
            }
        }

        steerOffset = player[3] * (viewWidth >> 2) / 2000;
        int drift;
        // Lateral drift follows steer, but beyond the soft limit it drops to 800. For example,
        // steer 1000 with `delta` 64 moves 1000 * 64 >> 9 = 125 units.
        if ((drift = player[3]) > 1600) {
            drift = 800;
        } else if (drift < -1600) {
            drift = -800;
        }

        player[0] += drift * delta >> 9;
        // Steer rescaled to -256 to 256 for drawing. Sprite 2 is chosen when the car is nearly
        // straight and more than 1500 units of boost remain.
        player[10] = player[3] * 256 / 2000;
        player[11] = 0;
        if (player[3] < 400 && player[3] > -400 && player[17] > 1500) {
            player[11] = 2;
        }

        int spinDelay = 1500;
        if (theme == 1) {
            spinDelay = 1200;
        }

        // Holding past the limit for spinDelay at a speed above 13500 starts a spin. spinning
        // stays set for about 1000 units of time, and speed drops to a sixteenth.
        if (player[18] > spinDelay && player[4] > 13500) {
            spinning = true;
            player[18] = 0;
            player[32] = 1000 - delta;
            player[4] /= 16;
        }

        if (spinning && player[32] < 0) {
            spinning = false;
        }

        int speedPenalty = 0;
        // Full heat lowers both speed caps by 5000.
        if (player[29] >= 256) {
            speedPenalty = 5000;
        }

        // Acceleration falls from 400 to 95 above 17000 and to 0 above 27000, where it becomes
        // -100 with no boost. Turning costs up to 142, except at exactly full lock.
        int accel = 400;
        if (player[4] > 17000) {
            accel = 95;
        }

        if (player[4] > 27000) {
            accel = 0;
            if (player[17] < 0) {
                accel = -100;
            }
        }

        if (player[10] != 0 && accel != -100 && player[3] != 2000 && player[3] != -2000) {
            accel -= 142 * Math.abs(player[3]) / 2000;
        }

        // Off-road brakes at -350 above speed 5000 and holds speed at or below it. Boost, trailing
        // and spin add their own bonuses only when set.
        if (player[9] == 1) {
            if (player[4] > 5000) {
                accel = -350;
            } else {
                accel = 0;
            }
        }

        if (player[17] > 0 && player[9] == 0) {
            accel += 600;
        }

        if (player[30] > 0 && player[9] == 0) {
            accel += 220;
        }

        if (spinning) {
            accel += 1100;
        }

        // Below speed 5000, negative acceleration is ignored, and after the finish the car always
        // brakes at -700.
        if (player[4] < 5000 && accel < 0) {
            accel = 0;
        }

        if (player[1] > finishLine - 0) {
            accel = -700;
        }

        int oldSpeed = player[4];
        player[4] += accel * delta >> 6;
        if (player[4] > 36000 - speedPenalty) {
            player[4] = 36000 - speedPenalty;
        }

        if (player[4] < 0) {
            player[4] = 0;
        }

        // Without boost or trailing, speed may not climb past `27000 - penalty`, although higher
        // speed gained earlier is kept.
        if (player[4] > 27000 - speedPenalty && oldSpeed < player[4] && player[17] < 0 && player[30] < 0) {
            player[4] = 27000 - speedPenalty;
        }

        // Before the finish, slowing down cannot carry speed below 5000; only the spin's direct
        // division can.
        if (player[4] < 5000 && oldSpeed > 5000 && cars[0][1] <= finishLine - 0) {
            player[4] = 5000;
        }

        // Moves by the average of old and new speed times `delta` over 1024. Both at 20000 with
        // `delta` 64 gives 40000 * 64 >> 11 = 1250 units.
        player[1] += (player[4] + oldSpeed) * delta >> 11;
        // Equals the track data length minus 51200 units, so the player stays inside the padded
        // terrain.
        if (player[1] > finishLine - 51200 + 226981) {
            player[1] = finishLine - 51200 + 226981;
        }

        // The road spans 1500 either side of the track centre, and a 448-unit shoulder beyond each
        // edge sets the off-road flag. Past the shoulder the car is pushed back to it: with centre
        // 0, x is limited to -1948 to 1948.
        int leftLimit = trackHeight(player[1]) - 1500;
        int rightLimit = leftLimit + 3000;
        int wasOffRoad = player[9];
        if (player[0] < leftLimit && player[0] > leftLimit + 64 - 512) {
            player[9] = 1;
        } else if (player[0] <= leftLimit + 64 - 512) {
            player[0] = leftLimit + 64 - 512;
            player[9] = 1;
        } else if (player[0] > rightLimit && player[0] < rightLimit - 64 + 512) {
            player[9] = 1;
        } else if (player[0] >= rightLimit - 64 + 512) {
            player[0] = rightLimit - 64 + 512;
            player[9] = 1;
        } else {
            player[9] = 0;
        }

        if (player[9] == 1) {
            player[29] += 2;
        }

        if (wasOffRoad == 0 && player[9] == 1) {
            DCWheel2D.queueEvent(5, 0);
        }

        checkObstacles(0);
        updateHeight(0, delta);
        int side = 0;
        // Column 19 becomes -1000, 0 or 1000 by which third of the road the player is in, so
        // opponents can compare lanes with it.
        if (player[0] > trackHeight(player[1]) + 500) {
            side = 1000;
        } else if (player[0] < trackHeight(player[1]) - 500) {
            side = -1000;
        }

        player[19] = side;
    }

    /**
     * Skips parked cars (position -1). Each active car accelerates, is capped in speed, moves and
     * is kept within its lead and lag limits of the player. It then picks a lane to avoid
     * obstacles and cars ahead, slides toward it, and checks obstacles when close enough.
     */
    private void updateOpponents(int delta) {
        for (int car = 1; car < opponentCount + extraCount + 1; ++car) {
            if (cars[car][1] != -1) {
                int accel = cars[car][24];
                // Acceleration is quartered for 2000 units after a collision resets column 21.
                if (cars[car][21] < 2000) {
                    accel >>= 2;
                }

                cars[car][4] += accel * delta >> 6;
                int lead;
                if ((lead = cars[car][1] - cars[0][1]) < 0) {
                    lead = 0;
                }

                int bonus = 0;
                if (cars[car][17] > 0) {
                    bonus = cars[car][27] >> 2;
                }

                if (cars[car][30] > 0) {
                    bonus += cars[car][27] >> 3;
                }

                // Catch-up bonus shrinks linearly with the lead over the player. With column 25 at
                // 4000, column 22 at 102400 and a lead of 51200 it is 2000, and it is 0 at the
                // full lead.
                int catchUp = cars[car][25] - cars[car][25] * lead / cars[car][22];
                if (cars[car][4] > cars[car][27] + bonus + catchUp) {
                    cars[car][4] = cars[car][27] + bonus + catchUp;
                }

                cars[car][1] += cars[car][4] * delta >> 10;
                if (cars[car][1] > finishLine + 113490) {
                    cars[car][1] = finishLine + 113490;
                }

                // Racers too far behind are dragged up to the lag limit. Extra traffic instead
                // parks at -1 with column 12 loaded from `randomInt(5000)` plus 2000.
                if (cars[car][1] > cars[0][1] + cars[car][22]) {
                    cars[car][1] = cars[0][1] + cars[car][22];
                } else if (cars[car][1] < cars[0][1] - cars[car][23]) {
                    if (car < opponentCount + 1) {
                        cars[car][1] = cars[0][1] - cars[car][23];
                    } else if (cars[car][1] != -1) {
                        cars[car][1] = -1;
                        cars[car][12] = 2000 + randomInt(5000);
                    }
                }

                int nearest = 10240;
                for (int i = 0; i < obstacles.length; ++i) {
                    // Racers ignore type 3 obstacles when choosing lanes; extra traffic avoids
                    // them too.
                    if (obstacles[i][3] != 0 && (obstacles[i][3] != 3 || car >= opponentCount + 1)) {
                        int distance = obstacles[i][1] - cars[car][1];
                        int lane = obstacles[i][0] - trackHeight(obstacles[i][1]);
                        if (distance < nearest && lane == cars[car][19]) {
                            nearest = distance;
                        }
                    }
                }

                // 前方有障碍时换道
                if (nearest < 10240) {
                    // From the centre lane the car picks a side using `randomInt(1)`, and from a
                    // side lane it aims back to the centre. While between lanes it keeps its
                    // target.
                    if (cars[car][19] != -1000 && cars[car][19] != 1000) {
                        if (cars[car][19] == 0) {
                            int target = 1000;
                            if (randomInt(1) == 0) {
                                target = -1000;
                            }

                            cars[car][20] = target;
                        }
                    } else {
                        cars[car][20] = 0;
                    }
                }

                for (int i = 0; i < cars.length; ++i) {
                    if (i != car && cars[car][19] == cars[i][19] && cars[i][1] > cars[car][1] && cars[i][1] - cars[car][1] < 10000) {
                        if (cars[car][19] != -1000 && cars[car][19] != 1000) {
                            if (cars[car][19] == 0) {
                                int target = 1000;
                                if (randomInt(1) == 0) {
                                    target = -1000;
                                }

                                cars[car][20] = target;
                            }
                        } else {
                            cars[car][20] = 0;
                        }
                    }
                }

                // The lane slides 400 * delta / 512 per tick toward the target (50 at `delta` 64)
                // and stops on it.
                if (cars[car][20] > cars[car][19]) {
                    cars[car][19] += 400 * delta >> 9;
                    if (cars[car][19] > cars[car][20]) {
                        cars[car][19] = cars[car][20];
                    }
                } else if (cars[car][20] < cars[car][19]) {
                    cars[car][19] -= 400 * delta >> 9;
                    if (cars[car][19] < cars[car][20]) {
                        cars[car][19] = cars[car][20];
                    }
                }

                cars[car][0] = trackHeight(cars[car][1]) + cars[car][19];
                if (cars[car][1] - cars[0][1] < 40960) {
                    // Obstacle hits for opponents are tested only within 40960 units ahead of the
                    // player.
                    checkObstacles(car);
                }

                updateHeight(car, delta);
            }
        }
    }

    /**
     * Does nothing when `singleRacer`. For each pair, the first car's box is centred on the
     * midpoint of this tick's move and stretched by the move, so fast cars cannot pass through.
     * Racers are 128 wide and traffic 480. On contact, the car that started behind is put 512
     * units behind the other, and if it was at least as fast it loses speed and gains heat.
     */
    private void resolveCollisions(int delta) {
        for (int first = 0; first < cars.length - 1; ++first) {
            if (cars[first][1] - cars[0][1] < 40960 && cars[first][1] != -1 && cars[first + 1][1] != -1) {
                for (int second = first + 1; second < cars.length; ++second) {
                    int firstWidth = 480;
                    if (first < opponentCount + 1) {
                        firstWidth = 128;
                    }

                    int secondWidth = 480;
                    if (second < opponentCount + 1) {
                        secondWidth = 128;
                    }

                    int moveX = cars[first][0] - cars[first][15];
                    int midX = cars[first][15] + (moveX >> 1);
                    int moveY = cars[first][1] - cars[first][16];
                    int midY = cars[first][16] + (moveY >> 1);
                    int otherX = cars[second][0];
                    int otherY = cars[second][1];
                    if (!singleRacer && overlaps(midX, midY, moveX + firstWidth, moveY + 1024, otherX, otherY, 0 + secondWidth, 1024, cars[first][2], cars[second][2], 512, 512)) {
                        int behind = first;
                        int ahead = second;
                        if (cars[first][16] > cars[second][16]) {
                            behind = second;
                            ahead = first;
                        }

                        if (cars[behind][1] > cars[ahead][1] - 512) {
                            cars[behind][1] = cars[ahead][1] - 512;
                        }

                        if (cars[behind][4] >= cars[ahead][4]) {
                            cars[behind][29] += 32;
                            if (behind == 0) {
                                // The player takes the front car's speed and queues event 2. An
                                // opponent drops to half the front car's speed.
                                cars[behind][4] = cars[ahead][4];
                                DCWheel2D.queueEvent(2, 0);
                            } else {
                                cars[behind][4] = cars[ahead][4] >> 1;
                            }
                        }

                        cars[behind][21] = 0;
                    }
                }
            }
        }

    }

    /**
     * Tests one car against every live obstacle with the same swept box as `resolveCollisions`.
     * Type 1 is removed and cuts heat by 128 (not below 0). Type 2 halves speed, adds 64 heat and
     * records crash debris; for the player it also starts a spin and divides by 16 again, so 20000
     * becomes 625. Type 3 grants a 3000-unit boost when none is active.
     */
    private void checkObstacles(int car) {
        for (int i = 0; i < obstacles.length; ++i) {
            if (obstacles[i][3] != 0) {
                int type = obstacles[i][3];
                int width = 0;
                int length = 0;
                switch (type) {
                    case 1:
                        width = 512;
                        length = 1024;
                        break;
                    case 2:
                        width = 256;
                        length = 1024;
                        break;
                    case 3:
                        width = 512;
                        length = 1024;
                        break;
                    default:
                        break;
                }

                int carWidth = 480;
                if (car < opponentCount + 1) {
                    carWidth = 128;
                }

                int moveX = cars[car][0] - cars[car][15];
                int midX = cars[car][15] + (moveX >> 1);
                int moveY = cars[car][1] - cars[car][16];
                int midY = cars[car][16] + (moveY >> 1);
                int obstacleX = obstacles[i][0];
                int obstacleY = obstacles[i][1];
                if (overlaps(midX, midY, moveX + carWidth, moveY + 1024, obstacleX, obstacleY, width, length, cars[car][2], trackHeightShort(obstacleY), 512, 512)) {
                    switch (type) {
                        case 1:
                            obstacles[i][3] = 0;
                            cars[car][29] -= 128;
                            DCWheel2D.queueEvent(7, 0);
                            if (cars[car][29] < 0) {
                                cars[car][29] = 0;
                            }
                            break;
                        case 2:
                            lastCrashState[0] = elapsedTime;
                            lastCrashState[1] = cars[car][0];
                            lastCrashState[2] = cars[car][1];
                            obstacles[i][3] = 0;
                            cars[car][29] += 64;
                            cars[car][4] = cars[car][4] >> 1;
                            cars[car][21] = 0;
                            lastCrashState[3] = cars[car][4];
                            if (car == 0) {
                                DCWheel2D.queueEvent(4, 0);
                                spinning = true;
                                cars[car][18] = 0;
                                cars[car][32] = 1000;
                                cars[car][4] /= 16;
                            }
                            break;
                        case 3:
                            if (car == 0) {
                                // The player boosts only when the boost timer has run out. A racer
                                // boosts the same way, but the obstacle stays in place when
                                // `singleRacer`.
                                if (cars[0][26] < 1 && cars[0][17] < 0) {
                                    ++cars[0][26];
                                    DCWheel2D.queueEvent(1, car);
                                    int[] player = cars[0];
                                    player[26] = 0;
                                    player[3] = 0;
                                    player[17] = 3000;
                                    obstacles[i][3] = 0;
                                }
                                break;
                            }
                            if (car < opponentCount + 1 && cars[car][17] < 0) {
                                DCWheel2D.queueEvent(1, car);
                                cars[car][17] = 3000;
                                if (!singleRacer) {
                                    obstacles[i][3] = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // 两个矩形在平面上相交且高度区间重叠
    private boolean overlaps(int x1, int y1, int width1, int length1, int x2, int y2, int width2, int length2, int z1, int z2, int depth1, int depth2) {
        // Boxes are centred, with half sizes taken by a shift. Strict comparisons mean boxes that
        // only touch do not overlap, and heights overlap when the ranges `[z, z + depth)` meet.
        if (x1 - (width1 >> 1) < x2 + (width2 >> 1) && x1 + (width1 >> 1) > x2 - (width2 >> 1) && y1 - (length1 >> 1) < y2 + (length2 >> 1)
                && y1 + (length1 >> 1) > y2 - (length2 >> 1) && z1 + depth1 > z2 && z1 < z2 + depth2) {
            return true;
        }
        return false;
    }

    /**
     * Keeps column 2 on the road surface at the car's track position.
     */
    private void updateHeight(int car, int delta) {
        int height = trackHeightShort(cars[car][1]);
        cars[car][2] = height;
    }

    /**
     * Queues everything drawable for this frame. That covers the player car and each racer with
     * its body and a sprite 22 item at road height, stripes at the start, at the finish and at
     * each lap boundary, and the live obstacles. Debris from the last type 2 hit is added for 1000
     * time units, plus particles on per-car timers. A type 2 obstacle 10240 to 30720 units ahead
     * queues event code 3 with argument 1.
     */
    private void queueSpawns() {
        int[] player = cars[0];
        addEvent(player[0], player[1], player[2], 200, 0, -player[10], player[11]);

        for (int i = 1; i < opponentCount + 1; ++i) {
            addEvent(cars[i][0], cars[i][1], cars[i][2], cars[i][13] - 1 + 207, 0, 0, 0);
            addEvent(cars[i][0], cars[i][1], trackHeightShort(cars[i][1]), 205, 0, 0, 0);
        }

        addEvent(trackHeight(10496), 10496, trackHeightShort(10496), 203, 0, 0, 0);
        addEvent(trackHeight(finishLine - 0), finishLine - 0, trackHeightShort(finishLine - 0), 203, 0, 0, 0);

        for (int i = 10496; i <= finishLine - 0; i += (finishLine - 0) / terrainScale) {
            addEvent(trackHeight(i), i, trackHeightShort(i), 203, 0, 0, 0);
        }

        for (int i = 0; i < obstacles.length; ++i) {
            if (obstacles[i][3] != 0) {
                addEvent(obstacles[i][0], obstacles[i][1], obstacles[i][2], obstacles[i][3], 0, 0, 0);
                if (obstacles[i][3] == 2 && obstacles[i][1] - cars[0][1] < 30720 && obstacles[i][1] - cars[0][1] > 10240) {
                    DCWheel2D.queueEvent(3, 1);
                }
            }
        }

        int crashAge;
        if ((crashAge = elapsedTime - lastCrashState[0]) < 1000) {
            // The two debris pieces spread sideways and rise by their age while moving on at the
            // stored speed.
            addEvent(lastCrashState[1] + crashAge, lastCrashState[2] + (lastCrashState[3] * crashAge >> 10), trackHeightShort(lastCrashState[2]) + crashAge, 4, 0, 0, 0);
            addEvent(lastCrashState[1] - crashAge, lastCrashState[2] + (lastCrashState[3] * crashAge >> 10), trackHeightShort(lastCrashState[2]) + crashAge, 4, 0, 0, 0);
        }

        // Off-road dust pairs every 440 units. After a collision, smoke comes every 110 units
        // within the first 1000, and boost sparks every 220. All use column 14, the shared
        // particle timer.
        if (player[9] == 1 && player[14] > 440) {
            addParticle(player[0] - viewScale, player[1], player[2], player[4], 211);
            addParticle(player[0] + viewScale, player[1], player[2], player[4], 211);
            player[14] = 0;
        }

        for (int i = 0; i < opponentCount + 1; ++i) {
            int lead = cars[i][1] - cars[0][1];
            if (cars[i][21] < 1000 && cars[i][14] > 110 && lead < 10240) {
                addParticle(cars[i][0], cars[i][1], cars[i][2] + 512, cars[i][4], 212);
                cars[i][14] = 0;
            }

            if (cars[i][17] > 0 && cars[i][14] > 220) {
                addParticle(cars[i][0], cars[i][1], cars[i][2] + 512, cars[i][4], 213);
                cars[i][14] = 0;
            }
        }

        // Steering past about 80 percent of full lock on the road, not spinning, drops a skid
        // particle on the side opposite the steer every 110 units.
        if ((player[10] > 204 || player[10] < -204) && player[9] == 0 && !spinning && player[14] > 110) {
            int offset = viewScale;
            if (player[10] < 0) {
                offset = -offset;
            }

            addParticle(player[0] - offset, player[1], player[2], player[4], 212);
            player[14] = 0;
        }

    }

    /**
     * Sets the camera from the player, with the eye 3000 above the road wrapped to 16 bits. Events
     * are queued and particles added before `drawScene` drains them, so this order must stay.
     * Speed lines are enabled while boosting or trailing.
     */
    public final void draw(Graphics g) {
        int effects = 0;
        cameraLateral = cars[0][0];
        cameraTrackPos = cars[0][1] + 0;
        cameraHeading = trackHeightShort(cars[0][1]) + 3000 & '\uffff';
        cameraDistance = 3200;
        if (cars[0][17] > 0) {
            effects = 1;
        }

        if (cars[0][30] == 500) {
            effects = 1;
        }

        queueSpawns();
        updateParticles();
        drawScene(g, effects);
    }

    // 主题1的天气效果：斜线与扩散的圆圈
    private static void drawSky(Graphics g, boolean background) {
        if (theme == 1) {
            int dx = 1 + (viewWidth >> 6);
            int dy = 1 + (viewWidth >> 5);
            g.setColor(9474208);
            if (background) {
                for (int i = 0; i < 100; ++i) {
                    int x = randomInt(viewWidth);
                    int y = randomInt(viewHeight);
                    g.drawLine(x, y, x - (dx >> 1), y + (dy >> 1));
                }
            } else {
                for (int i = 0; i < 100; ++i) {
                    int x = randomInt(viewWidth);
                    int y = randomInt(viewHeight);
                    g.drawLine(x, y, x - dx, y + dy);
                }

                int spawned = 0;
                for (int i = 0; i < smokeTime.length; ++i) {
                    if (spawned == 0 && smokeTime[i] == 0 && cars[0][4] > 3375) {
                        smokeX[i] = Math.abs(randomInt(viewWidth - (viewWidth >> 7)));
                        smokeY[i] = Math.abs(randomInt(viewHeight - (viewHeight >> 7)));
                        smokeTime[i] = elapsedTime;
                        spawned = 1;
                    }

                    if (smokeTime[i] > 0) {
                        int age = 1 + (elapsedTime - smokeTime[i] >> 6);
                        int size = (viewWidth >> 4) + age * (1 + (viewWidth >> 6));
                        g.drawArc(smokeX[i] - size / 2, smokeY[i] - (size >> 1), size, size, 0, 360);
                        if ((i & 1) == 1) {
                            int innerSize = (viewWidth >> 4) + (age - 1) * (1 + (viewWidth >> 6));
                            g.drawArc(smokeX[i] - (innerSize >> 1), smokeY[i] - (innerSize >> 1), innerSize, innerSize, 0, 360);
                        }

                        if (cars[0][17] > 0) {
                            smokeTime[i] -= elapsedTime;
                            if (0 == randomInt(3)) {
                                smokeTime[i] = 0;
                            }
                        }

                        if (elapsedTime - smokeTime[i] > 200 && randomInt(elapsedTime - smokeTime[i]) > 0) {
                            smokeTime[i] = 0;
                        }
                    } else {
                        smokeTime[i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Key 3 steers left and key 4 right. Pressing either clears the other and restarts the skid
     * hold timer.
     */
    public final void startSteer(int key) {
        switch (key) {
            case 3:
                cars[0][18] = 0;
                steerLeft = true;
                steerRight = false;
                return;
            case 4:
                cars[0][18] = 0;
                steerRight = true;
                steerLeft = false;
            default:
        }
    }

    /**
     * Releasing a key only clears its own direction.
     */
    public final void stopSteer(int key) {
        switch (key) {
            case 3:
                steerLeft = false;
                return;
            case 4:
                steerRight = false;
            default:
        }
    }

    /**
     * Must run before `prepareStage(4)` and `update`. It allocates one row per car, starts the
     * player with idle timers and places the grid, either by default or in `startOrder`. Extra
     * cars start parked. Each racer gets a top speed of skill percent of 36000 and a catch-up
     * bonus of skill percent of the remaining gap: skill 80 gives 28800 and 5760. The limits come
     * from the six-entry tables by slot.
     */
    public final void setupRace(int track, int[] opponentIds, int[] opponentSkills, int extra, boolean option1, boolean option2, boolean option3, int level, boolean forceType, int[] startOrder) {
        trackId = track;
        opponentCount = opponentIds.length;
        extraCount = extra;
        difficulty = level;
        if (forceType) {
            forcedType = 4;
        }

        singleRacer = opponentCount == 1;
        cars = new int[1 + opponentCount + extraCount][33];
        cars[0][1] = 6400;
        cars[0][17] = -1;
        cars[0][30] = -1;
        cars[0][18] = 0;
        cars[0][21] = 10000;
        cars[0][28] = 0;
        lapsDone = 0;

        for (int i = 0; i < playerLapTimes.length; ++i) {
            playerLapTimes[i] = 0;
        }

        int i;
        if (startOrder[0] == -1) {
            for (i = 0; i < opponentCount + 1; ++i) {
                placeCar(i, 0);
            }
        } else {
            for (i = 0; i < opponentCount + 1; ++i) {
                placeCar(startOrder[i], 1 + i);
            }
        }

        for (i = opponentCount + 1; i < cars.length; ++i) {
            cars[i][1] = -1;
        }

        for (i = 0; i < opponentCount; ++i) {
            cars[i + 1][13] = opponentIds[i];
            cars[i + 1][27] = opponentSkills[i] * 36000 / 100;
            cars[i + 1][25] = opponentSkills[i] * (36000 - cars[i + 1][27]) / 100;
            cars[i + 1][22] = maxSpeedTable[i];
            cars[i + 1][23] = accelTable[i];
            cars[i + 1][24] = gripTable[i];
            cars[i + 1][21] = 10000;
            cars[i + 1][17] = -1;
            cars[i + 1][30] = -1;
            if (opponentCount == 1) {
                cars[i + 1][19] = 0;
            }

            cars[i + 1][20] = cars[i + 1][19];
            // A lone opponent starts level with the player in the centre lane.
            if (singleRacer) {
                cars[i + 1][1] = cars[0][1];
            }

            cars[i + 1][28] = 0;
        }

    }

    public final int getSpeed() {
        return cars[0][4];
    }

    /**
     * Current lap time of the player, divided by 10.
     */
    public final int getLapTime() {
        return cars[0][28] / 10;
    }

    public final int getHeat() {
        return cars[0][29];
    }

    /**
     * Track positions of the player and racers, in a buffer reused between calls.
     */
    public final int[] getPositions() {
        if (positionBuf == null || positionBuf.length != 1 + opponentCount) {
            positionBuf = new int[1 + opponentCount];
        }

        for (int i = 0; i < positionBuf.length; ++i) {
            positionBuf[i] = cars[i][1];
        }

        return positionBuf;
    }

    /**
     * With `GameSettings` flag 13 equal to 5, only slot 0, the player's best lap, is filled.
     * Otherwise slot 5 is car 1's best lap, or the player's best plus 3000 when car 1's is below
     * 5000. Slots 4 to 1 each add 1352: 60000 gives 61352, 62704, 64056 and 65408.
     */
    public final int[] getLapTimes() {
        if (lapTimeBuf == null) {
            lapTimeBuf = new int[6];
        }

        if (GameSettings.getFlag(13) == 5) {
            lapTimeBuf[0] = cars[0][31];
            return lapTimeBuf;
        } else {
            if (cars[1][31] < 5000) {
                lapTimeBuf[5] = cars[0][31] + 3000;
            } else {
                lapTimeBuf[5] = cars[1][31];
            }

            for (int i = 1; i < 5; ++i) {
                lapTimeBuf[5 - i] = lapTimeBuf[5 - i + 1] + 1352;
            }

            lapTimeBuf[0] = cars[0][31];
            return lapTimeBuf;
        }
    }

    /**
     * Returns the shared array itself, not a copy.
     */
    public static final int[] getPlayerLapTimes() {
        return playerLapTimes;
    }

    public final int getFinishLine() {
        return finishLine - 0;
    }

    /**
     * Steps the shared generator. The shifted state keeps its sign, so the result lies between
     * -max and max.
     */
    public static final int randomInt(int max) {
        randomState = randomState * -1644122275 - 1644122275;
        return (randomState >> 10) % (max + 1);
    }

    /**
     * Grid positions are 8400, 7400, down to 3400. With a slot number, odd slots take the left
     * lane (-500) and even slots the right. Without one, the player starts at 5400 in the centre,
     * cars 1 and 2 at 8400 in lanes -1000 and 0, and later cars at 5400, car 4 left and the rest
     * right.
     */
    public final void placeCar(int car, int slot) {
        int[] startPositions = new int[6];
        startPositions[0] = 8400;
        for (int i = 1; i < startPositions.length; ++i) {
            startPositions[i] = startPositions[i - 1] - 1000;
        }

        if (slot > 0) {
            if (slot % 2 == 1) {
                cars[car][19] = -500;
            } else {
                cars[car][19] = 500;
            }

            cars[car][1] = startPositions[slot - 1];
            return;
        }
        if (car == 0) {
            cars[car][1] = startPositions[3];
            cars[car][19] = 0;
            return;
        }
        if (car < 3) {
            cars[car][1] = startPositions[0];
            cars[car][19] = (car - 2) * 3000 / 3;
            return;
        }
        cars[car][1] = startPositions[3];
        if (car == 4) {
            cars[car][19] = -1000;
            return;
        }
        cars[car][19] = 1000;
    }

    /**
     * Same projection as `drawEvent`, except that depth is clamped to 4 instead of skipping, so a
     * screen point is always written.
     */
    public static final void projectCar(int car, int[] out) {
        int trackX = trackHeight(cars[car][1]);
        int lateral = cars[car][0];
        int position = cars[car][1];
        int height = cars[car][2];
        int depth;
        if ((depth = position - cameraTrackPos + cameraDistance) < 4) {
            depth = 4;
        }

        int perspective = (viewScale << 18) / (depth >> 2);
        int offsetY = (short) (cameraHeading - height) * viewHeight / depth;
        int offsetX = ((short) (trackX - trackHeight(cameraTrackPos)) * viewScale >> 11)
                + ((short) (trackHeight(cameraTrackPos) - cameraLateral + lateral - trackX) * perspective >> 17);
        int screenX = (viewWidth >> 1) + offsetX + viewX;
        int screenY = (viewHeight + offsetY >> 1) + viewY;
        out[0] = screenX;
        out[1] = screenY;
    }

    /**
     * Screen x of every other car from just behind the player to 5000 units back, or null when
     * there are none.
     */
    public final int[] getCarScreenPositions() {
        int[] xs = new int[cars.length];
        int count = 0;
        int[] position = new int[2];

        for (int i = 1; i < cars.length; ++i) {
            if (cars[i][1] < cars[0][1] + 0 && cars[i][1] > cars[0][1] - 5000) {
                projectCar(i, position);
                xs[count++] = position[0];
            }
        }

        if (count == 0) {
            return null;
        } else {
            int[] result = new int[count];

            for (int i = 0; i < count; ++i) {
                result[i] = xs[i];
            }

            return result;
        }
    }

    // 每帧6字节：偏移x、偏移y、宽、高、图集x、图集y；负帧号表示水平镜像
    public static final void drawRotated(Graphics g, Image image, int x, int y, int frame, byte[] frames, int frameCount) {
        int offset = frame * 6;
        int mirrored = 0;
        if (offset < 0) {
            offset = -offset;
            mirrored = 1;
        }

        byte offsetX;
        int drawX = (offsetX = frames[offset++]) + x;
        int drawY = frames[offset++] + y;
        byte width = frames[offset++];
        byte height = frames[offset++];
        if (mirrored == 1) {
            drawX = frameCount - offsetX - width + x;
        }

        drawClipped(g, image, frames[offset++] + 128, frames[offset] + 128, width, height, drawX, drawY, mirrored);
    }

    /**
     * Clips to the view, then to the destination rectangle. It draws the whole atlas shifted so
     * the wanted region lands at x, y, then restores the view clip.
     */
    public static final void drawClipped(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int x, int y, int mirrored) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.clipRect(x, y, width, height);
        g.drawImage(image, x - sourceX, y - sourceY, 20);
        g.setClip(viewX, viewY, viewWidth, viewHeight);
    }

}
