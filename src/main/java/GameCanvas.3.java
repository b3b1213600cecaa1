import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public static String version = "x.x.x";
    public static int mode = 0;
    public static int[] sizeSteps = new int[] { 30, 36, 44, 54, 64, 72 };
    public static long timestamp;
    public static byte[] data;
    public static boolean[] options;
    public static Random random = new Random();
    public static int tick;
    public static Enemy[] entities;
    public static int entityCount;
    public static int timer = 0;
    public static boolean oneWayBlocked = false;
    /**
     * Shared scratch with corner bits: 8 top-left, 4 top-right, 2 bottom-left, 1 bottom-right.
     * cornersInRect and collectBlockHits overwrite it, and collectTileObjectHits zeroes it for
     * each object.
     */
    public static int hitMask;
    public static int blockHits;
    public static int contactFlags;
    public static int objectHitMask;
    public static int[] objectHitIds = new int[]{0, 0, 0, 0};
    public static int effectHitMask;
    public static int[] effectHitIds = new int[]{0, 0, 0, 0};
    public static int wallHits;
    public static int pushCount;
    public static int touchCount;
    public static int overlapCount;
    public static boolean[] touching;
    public static boolean[] overlapping;
    public static int triggerCount;
    public static int bounceCount = 0;
    public static int gateHits;
    public static boolean inExitZone;
    /**
     * When this is null, collectTileHits returns 0 and leaves inExitZone unchanged. Otherwise both
     * arrays need 30 entries, indexed row*6+col over the 5x6 grid.
     */
    public static boolean[] cellHit = null;
    public static boolean[] cellOpen = null;
    public static int markerHits;
    public static int zoneHits;
    public static int blockedSides;
    public static int[] tileHitIds = new int[]{0, 0, 0, 0};
    public static int[] sideTiles = new int[]{0, 0, 0, 0};
    public static int[] pointTiles = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * This is scratch shared by all three collectors. collectBlockHits divides it in place, so
     * after that call it holds tile coordinates.
     */
    public static int[] pointX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] pointY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Indices into the 3x3 probe grid that belong to each corner of the actor's box
    public static byte[] topLeftPoints = new byte[]{0, 1, 3, 3};
    /**
     * Each list holds the corner probe first, then the two edge midpoints beside it. The repeated
     * last index pads the list to four, and a second check of the same point changes nothing.
     */
    public static byte[] topRightPoints = new byte[]{2, 1, 5, 5};
    public static byte[] bottomLeftPoints = new byte[]{6, 7, 3, 3};
    public static byte[] bottomRightPoints = new byte[]{8, 5, 7, 7};
    /**
     * Index 0 is a fixed inset of 256. Indices 1 and 2 are overwritten by each collector with the
     * actor's offset and size.
     */
    public static int[] probeOffsets = new int[]{256, 0, 0};
    public static int[] projectedPoint = new int[3];
    public static Effect2[] objects;
    public static int objectCount;
    public static Effect[] tiles;
    public static Effect2[] tileGroups;
    public static Effect2[][] cellGrid;
    public static int exitX;
    public static boolean exitOpen;

    private static int collectTileHits(Enemy actor) {
        int hits = 0;
        int cell = -1;
        if(cellHit == null) {
            return 0;
        } else {
            inExitZone = false;
            // The exit zone is a 5120-square centred horizontally on exitX, with its top at 13824.
            if(exitOpen && cornersInRect(actor, exitX - 2560, 13824, 5120, 5120)) {
                // hitMask here is the corner mask that cornersInRect has just written.
                hits |= hitMask;
                inExitZone = true;
            }

            for(int row = 0; row < 5; ++row) {
                for(int col = 0; col < 6; ++col) {
                    ++cell;
                    cellHit[cell] = false;
                    if(cellGrid[row][col] != null && cornersInRect(actor, cellGrid[row][col].x, cellGrid[row][col].y, 5120, 2560)) {
                        if(cellGrid[row][col].states[2] == 2) {
                            // cellOpen is only ever set here, never cleared.
                            cellOpen[cell] = true;
                        } else {
                            // cornersInRect rewrote hitMask, so only this cell's corners are ORed
                            // in.
                            hits |= hitMask;
                        }

                        cellHit[cell] = true;
                    }
                }
            }

            return hits;
        }
    }

    private static void updateEntityFlags(Enemy actor) {
        touchCount = 0;
        if(entityCount > 0) {
            if(actor.moveMode == 2) {
                touching[actor.index] = false;

                // In moveMode 2, entities before the actor are cleared without testing. Among them
                // only the linked target counts.
                for(int i = 0; i < actor.index; ++i) {
                    touching[i] = false;
                }

                if(actor.targetIndex >= 0) {
                    ++touchCount;
                    touching[actor.targetIndex] = true;
                }

                for(int i = actor.index + 1; i < entityCount; ++i) {
                    touching[i] = false;
                    if(!actor.touches(entities[i])) {
                        continue;
                    }

                    touching[i] = true;
                    ++touchCount;
                }
            } else {
                for(int i = 0; i < entityCount; ++i) {
                    touching[i] = false;
                    if(actor.touches(entities[i])) {
                        touching[i] = true;
                        ++touchCount;
                    }
                }
            }

        }
    }

    private static int collectSpriteHits(Enemy actor, int nextRight, int nextBottom) {
        int point = -1;
        effectHitMask = 0;

        for(int i = 0; i < 4; ++i) {
            effectHitIds[i] = -1;
        }

        if(tileGroups == null) {
            return effectHitMask;
        } else {
            probeOffsets[1] = actor.offset;
            probeOffsets[2] = actor.size;

            // 3x3 grid of probe points over the actor's box
            for(int row = 0; row < 3; ++row) {
                for(int col = 0; col < 3; ++col) {
                    ++point;
                    // Points are numbered row*3+col, so 4 is the centre and 0, 2, 6 and 8 are the
                    // corners.
                    pointX[point] = nextRight + probeOffsets[col];
                    pointY[point] = nextBottom + probeOffsets[row];
                }
            }

            // Each corner probe is moved to the midpoint of its two neighbouring edge probes,
            // cutting the box's corners. The + binds before >>, so this is (a+b)>>1. With
            // nextRight 1000, offset 1280 and size 2560, the columns are 1256, 2280 and 3560, and
            // pointX[0] becomes (2280+1256)>>1 = 1768.
            pointX[0] = pointX[1] + pointX[3] >> 1;
            pointY[0] = pointY[1] + pointY[3] >> 1;
            pointX[2] = pointX[1] + pointX[5] >> 1;
            pointY[2] = pointY[1] + pointY[5] >> 1;
            pointX[6] = pointX[3] + pointX[7] >> 1;
            pointY[6] = pointY[3] + pointY[7] >> 1;
            pointX[8] = pointX[5] + pointX[7] >> 1;
            pointY[8] = pointY[5] + pointY[7] >> 1;

            // A later group or entry that matches the same corner overwrites effectHitIds, so the
            // last match wins. Negative ids are skipped.
            for(int group = 0; group < tileGroups.length; ++group) {
                if(tileGroups[group] != null && tileGroups[group].ids != null) {
                    for(int entry = 0; entry < tileGroups[group].ids.length; ++entry) {
                        if(tileGroups[group].ids[entry] >= 0 && tiles[tileGroups[group].ids[entry]] != null) {
                            int idx = tileGroups[group].ids[entry];
                            if(tiles[idx].nearby(nextRight, nextBottom, actor.size)) {
                                for(int r = 0; r < 4; ++r) {
                                    byte p = topLeftPoints[r];
                                    if(tiles[idx].containsCell(pointX[p], pointY[p])) {
                                        effectHitIds[0] = idx;
                                        effectHitMask |= 8;
                                        break;
                                    }
                                }

                                for(int r = 0; r < 4; ++r) {
                                    byte p = topRightPoints[r];
                                    if(tiles[idx].containsCell(pointX[p], pointY[p])) {
                                        effectHitIds[1] = idx;
                                        effectHitMask |= 4;
                                        break;
                                    }
                                }

                                for(int r = 0; r < 4; ++r) {
                                    byte p = bottomLeftPoints[r];
                                    if(tiles[idx].containsCell(pointX[p], pointY[p])) {
                                        effectHitIds[2] = idx;
                                        effectHitMask |= 2;
                                        break;
                                    }
                                }

                                for(int r = 0; r < 4; ++r) {
                                    byte p = bottomRightPoints[r];
                                    if(tiles[idx].containsCell(pointX[p], pointY[p])) {
                                        effectHitIds[3] = idx;
                                        effectHitMask |= 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return effectHitMask;
        }
    }

    private static int collectTileObjectHits(Enemy actor, int nextRight, int nextBottom) {
        int point = -1;
        objectHitMask = 0;

        for(int i = 0; i < 4; ++i) {
            objectHitIds[i] = -1;
        }

        if(objectCount <= 0) {
            return objectHitMask;
        } else {
            probeOffsets[1] = actor.offset;
            probeOffsets[2] = actor.size;

            for(int row = 0; row < 3; ++row) {
                for(int col = 0; col < 3; ++col) {
                    ++point;
                    pointX[point] = nextRight + probeOffsets[col];
                    pointY[point] = nextBottom + probeOffsets[row];
                }
            }

            pointX[0] = pointX[1] + pointX[3] >> 1;
            pointY[0] = pointY[1] + pointY[3] >> 1;
            pointX[2] = pointX[1] + pointX[5] >> 1;
            pointY[2] = pointY[1] + pointY[5] >> 1;
            pointX[6] = pointX[3] + pointX[7] >> 1;
            pointY[6] = pointY[3] + pointY[7] >> 1;
            pointX[8] = pointX[5] + pointX[7] >> 1;
            pointY[8] = pointY[5] + pointY[7] >> 1;

            for(int obj = 0; obj < objectCount; ++obj) {
                hitMask = 0;
                if(objects[obj].nearby(nextRight, nextBottom, actor.size)) {
                    // The stored id is states[0], not the object's index. A later object that
                    // covers the same corner replaces it.
                    int id = objects[obj].states[0];

                    for(int r = 0; r < 4; ++r) {
                        byte p = topLeftPoints[r];
                        if(objects[obj].covers(pointX[p], pointY[p])) {
                            objectHitIds[0] = id;
                            objectHitMask |= 8;
                            break;
                        }
                    }

                    for(int r = 0; r < 4; ++r) {
                        byte p = topRightPoints[r];
                        if(objects[obj].covers(pointX[p], pointY[p])) {
                            objectHitIds[1] = id;
                            objectHitMask |= 4;
                            break;
                        }
                    }

                    for(int r = 0; r < 4; ++r) {
                        byte p = bottomLeftPoints[r];
                        if(objects[obj].covers(pointX[p], pointY[p])) {
                            objectHitIds[2] = id;
                            objectHitMask |= 2;
                            break;
                        }
                    }

                    for(int r = 0; r < 4; ++r) {
                        byte p = bottomRightPoints[r];
                        if(objects[obj].covers(pointX[p], pointY[p])) {
                            objectHitIds[3] = id;
                            objectHitMask |= 1;
                            break;
                        }
                    }
                }
            }

            return objectHitMask;
        }
    }

    private static int collectBlockHits(Enemy entity, int nextRight, int nextBottom, short[][] map) {
        int point = -1;
        hitMask = 0;
        probeOffsets[1] = entity.offset;
        probeOffsets[2] = entity.size;

        for(int row = 0; row < 3; ++row) {
            for(int col = 0; col < 3; ++col) {
                ++point;
                pointX[point] = nextRight + probeOffsets[col];
                pointY[point] = nextBottom + probeOffsets[row];
            }
        }

        pointX[0] = pointX[1] + pointX[3] >> 1;
        pointY[0] = pointY[1] + pointY[3] >> 1;
        pointX[2] = pointX[1] + pointX[5] >> 1;
        pointY[2] = pointY[1] + pointY[5] >> 1;
        pointX[6] = pointX[3] + pointX[7] >> 1;
        pointY[6] = pointY[3] + pointY[7] >> 1;
        pointX[8] = pointX[5] + pointX[7] >> 1;
        pointY[8] = pointY[5] + pointY[7] >> 1;

        boolean anyTile = false;

        for(int i = 0; i < 9; ++i) {
            // From here on pointX and pointY hold tile coordinates. Integer division truncates
            // toward zero, so -100 maps to tile 0, the same as 100.
            pointX[i] /= 2560;
            pointY[i] /= 2560;
            pointTiles[i] = tileAt(pointX[i], pointY[i], map);
            int tile;
            // Sloped and one-way tiles only count when the actor really touches them
            if((tile = pointTiles[i]) >= 0 && 4 <= tiles[tile].types[0] && tiles[tile].types[0] <= 9) {
                // Every probe passes the same point (position plus offset) rather than its own, so
                // all probes landing on one slope tile get the same verdict. The call can also set
                // oneWayBlocked.
                int result = checkSlope(entity, nextRight + entity.offset, nextBottom + entity.offset, entity.offset, tile);
                if(result == 0) {
                    pointTiles[i] = -1;
                }
            }

            if(pointTiles[i] >= 0) {
                anyTile = true;
            }
        }

        // This early return leaves tileHitIds holding the previous call's values.
        if(!anyTile) {
            return hitMask;
        } else {
            for(int i = 0; i < 4; ++i) {
                byte p = topLeftPoints[i];
                // The assignment sits inside the test, so when no probe of a corner hits,
                // tileHitIds keeps the last, negative, probe value.
                if((tileHitIds[0] = pointTiles[p]) >= 0) {
                    hitMask = 8;
                    break;
                }
            }

            for(int i = 0; i < 4; ++i) {
                byte p = topRightPoints[i];
                if((tileHitIds[1] = pointTiles[p]) >= 0) {
                    hitMask |= 4;
                    break;
                }
            }

            for(int i = 0; i < 4; ++i) {
                byte p = bottomLeftPoints[i];
                if((tileHitIds[2] = pointTiles[p]) >= 0) {
                    hitMask |= 2;
                    break;
                }
            }

            for(int i = 0; i < 4; ++i) {
                byte p = bottomRightPoints[i];
                if((tileHitIds[3] = pointTiles[p]) >= 0) {
                    hitMask |= 1;
                    break;
                }
            }

            return hitMask;
        }
    }

    /**
     * Returns 0 when the tile is to be ignored, 1 when it counts as a full block, and 2 when the
     * point lies on a diagonal's surface. Types outside 4 to 9 always return 1.
     */
    private static int checkSlope(Enemy entity, int pointX, int pointY, int radius, int tileIndex) {
        Effect tile = tiles[tileIndex];
        int left = tile.tileX * 2560;
        int top = tile.tileY * 2560;
        int width = tile.tileWidth * 2560;
        int height = tile.tileHeight * 2560;
        int startX;
        int startY;
        int endX;
        int endY;
        switch(tile.types[0]) {
            // Type 4 is passed through while moving left and type 5 while moving right. Both set
            // oneWayBlocked, which this code only ever sets, never clears.
            case 4:
                if(entity.dirX < 0) {
                    oneWayBlocked = true;
                    return 0;
                }

                return 1;
            case 5:
                if(entity.dirX > 0) {
                    oneWayBlocked = true;
                    return 0;
                }

                return 1;
            // Types 6 to 9 name the diagonal by its start and end corners. Type 8 runs along the
            // same diagonal as 6 and type 9 along the same one as 7, only reversed.
            case 6:
                startX = left;
                startY = top;
                endX = left + width;
                endY = top + height;
                break;
            case 7:
                startX = left + width;
                startY = top;
                endX = left;
                endY = top + height;
                break;
            case 8:
                startX = left + width;
                startY = top + height;
                endX = left;
                endY = top;
                break;
            case 9:
                startX = left;
                startY = top + height;
                endX = left + width;
                endY = top;
                break;
            default:
                return 1;
        }

        tile.touched = false;
        // A point outside the tile counts as solid. Inside, it counts only within (radius>>8)+1 of
        // the diagonal, in >>8 units, and returns 2. Farther away it is ignored on either side of
        // the line.
        if(tile.containsPoint(pointX, pointY)) {
            int distance = projectPointOnLine(startX >> 8, startY >> 8, 0, endX >> 8, endY >> 8, 0, pointX >> 8, pointY >> 8, 0);
            if((distance < 0?-distance:distance) < (radius >> 8) + 1) {
                tile.touched = true;
                return 2;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    // Returns the distance of the point from the line and stores the foot point in projectedPoint
    private static int projectPointOnLine(int x1, int y1, int z1, int x2, int y2, int z2, int pointX, int pointY, int pointZ) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dz = z2 - z1;
        int length = isqrt(dx * dx + dy * dy + dz * dz);
        float t = (float)((pointX - x1) * (x2 - x1) + (pointY - y1) * (y2 - y1) + (pointZ - z1) * (z2 - z1)) / (length * length);
        int footX = (int)(x1 + t * (x2 - x1));
        int footY = (int)(y1 + t * (y2 - y1));
        int footZ = (int)(z1 + t * (z2 - z1));
        int offX = pointX - footX;
        int offY = pointY - footY;
        int offZ = pointZ - footZ;
        // Example in the shifted units: line (0,0)-(10,0) and point (4,3) give length 10, t 0.4,
        // foot (4,0) and a return of 3. For a zero-length line t is 0f/0, which is NaN; (int)NaN
        // is 0, so the foot becomes (0,0,0) and nothing throws.
        int distance = isqrt(offX * offX + offY * offY + offZ * offZ);
        projectedPoint[0] = footX;
        projectedPoint[1] = footY;
        projectedPoint[2] = footZ;
        return distance;
    }

    /**
     * The rectangle is shrunk by 1 on each side, so bare edge contact is not an overlap. Corners
     * are then tested inclusively against the full rectangle. A box that overlaps without any
     * corner inside, for example one wider than the rectangle, returns false. The corner bits are
     * left in hitMask.
     */
    private static boolean cornersInRect(Enemy entity, int x, int y, int width, int height) {
        hitMask = 0;
        int x1 = entity.x - entity.offset;
        int y1 = entity.y - entity.offset;
        if(!rectOverlaps(x1, y1, entity.size, entity.size, x + 1, y + 1, width - 2, height - 2)) {
            return false;
        } else {
            boolean topLeft = x1 >= x && x1 <= x + width && y1 >= y && y1 <= y + height;
            hitMask = topLeft?8:0;
            boolean topRight = x1 + entity.size >= x && x1 + entity.size <= x + width && y1 >= y && y1 <= y + height;
            hitMask |= topRight?4:0;
            boolean bottomLeft = x1 >= x && x1 <= x + width && y1 + entity.size >= y && y1 + entity.size <= y + height;
            hitMask |= bottomLeft?2:0;
            boolean bottomRight = x1 + entity.size >= x && x1 + entity.size <= x + width && y1 + entity.size >= y && y1 + entity.size <= y + height;
            hitMask |= bottomRight?1:0;
            return hitMask != 0;
        }
    }

    private static int slideActor(Enemy actor) {
        actor.nextWaveIndex = -1;
        int jumpDist = 0;
        if(actor.needsReset) {
            clearPendingState();
        }

        blockHits = 0;
        touchCount = 0;
        triggerCount = 0;
        markerHits = 0;
        zoneHits = 0;
        int prevX = actor.prevX;
        int prevY = actor.prevY;
        int oldX = actor.x;
        int oldY = actor.y;
        int left = actor.x - actor.offset - 1280;
        int top = actor.y - actor.offset - 9984;
        // Example: dirX 6000 and dirY -1000 give moveX 2, moveY 0 and maxMove 3. The steps are
        // then 2000 and -333, which leave a remainder of 0 and -1 that the rest step below
        // applies.
        int dirX = actor.x - prevX;
        int dirY = actor.y - prevY;
        int moveX = dirX / 2560 < 0?-(dirX / 2560):dirX / 2560;
        int moveY = dirY / 2560 < 0?-(dirY / 2560):dirY / 2560;
        int maxMove = moveX;
        if(moveX < moveY) {
            maxMove = moveY;
        }

        boolean hit = false;
        int totalX = dirX;
        int totalY = dirY;
        int movedX = 0;
        int movedY = 0;
        // The actor is rewound to its previous position and the move is replayed in steps, so a
        // thin obstacle is not skipped.
        actor.x -= dirX;
        actor.y -= dirY;
        int probeLeft = left - dirX;
        int probeTop = top - dirY;
        maxMove++;
        int stepX = dirX / maxMove;
        int stepY = dirY / maxMove;

        // Move in tile-sized steps until something is hit
        for(int step = 0; step < maxMove; ++step) {
            actor.x += stepX;
            actor.y += stepY;
            probeLeft += stepX;
            probeTop += stepY;
            movedX += stepX;
            movedY += stepY;
            probeCollisions(actor, probeLeft, probeTop);
            if(blockHits != 0 || touchCount > 0 || triggerCount > 0 || markerHits != 0 || zoneHits != 0) {
                hit = true;
                break;
            }
        }

        if(!hit) {
            if(totalX == movedX && totalY == movedY) {
                actor.moveFollow = -1;
                actor.moveJoin = -1;
                return -1;
            }

            int restX = totalX - movedX;
            int restY = totalY - movedY;
            actor.x += restX;
            actor.y += restY;
            probeLeft += restX;
            probeTop += restY;
            probeCollisions(actor, probeLeft, probeTop);
            if(blockHits == 0 && touchCount <= 0 && triggerCount <= 0 && markerHits == 0 && zoneHits == 0) {
                actor.moveFollow = -1;
                actor.moveJoin = -1;
                return -1;
            }

            movedX = totalX;
            movedY = totalY;
        }

        int halfX = movedX;
        int halfY = movedY;
        boolean canStop;
        // The binary search runs only when canStopHere agrees. Otherwise the actor stays at the
        // first colliding position, or at the full move.
        if(canStop = canStopHere(actor)) {
            // Binary search for the last free position
            while(halfX != 0 || halfY != 0) {
                // The halves shrink before use, so the first correction is half the move. The loop
                // ends once both halves reach zero, which takes at most about 32 passes, and it
                // re-probes after every step.
                halfX /= 2;
                halfY /= 2;
                if(blockHits == 0 && touchCount <= 0 && triggerCount <= 0 && markerHits == 0 && zoneHits == 0) {
                    actor.x += halfX;
                    actor.y += halfY;
                    probeLeft += halfX;
                    probeTop += halfY;
                } else {
                    // jumpDist keeps the last collision whose blockHits differs from
                    // actor.ignoreHits. If there was none it stays 0.
                    if(blockHits != actor.ignoreHits) {
                        jumpDist = blockHits;
                    }

                    actor.x -= halfX;
                    actor.y -= halfY;
                    probeLeft -= halfX;
                    probeTop -= halfY;
                }

                probeCollisions(actor, probeLeft, probeTop);
            }

            if((blockHits != 0 || touchCount > 0 || triggerCount > 0 || markerHits != 0 || zoneHits != 0) && blockHits != actor.ignoreHits) {
                jumpDist = blockHits;
            }
        }

        // blocked[] is only set here, never cleared. Returning early skips all contact handling.
        if(blockedSides != 0) {
            for(int side = 0; side < 4; ++side) {
                if((blockedSides & 1 << side) != 0) {
                    actor.blocked[side] = true;
                }
            }

            actor.moveFollow = -1;
            return actor.moveFollow;
        }

        if((actor.flags & 8) != 0) {
            actor.moveCounter--;
        }

        checkEntityContacts(actor);
        if(overlapCount > 0) {
            boolean linked = false;

            for(int i = 0; i < entityCount; ++i) {
                if(overlapping[i]) {
                    if(i == actor.targetIndex) {
                        linked = true;
                    } else if(actor.moveJoin != entities[i].id) {
                        linked = true;
                        onContact(entities[i].id, actor, -1, 0);
                        actor.follow(entities[i]);
                        actor.moveJoin = entities[i].id;
                        // This links the other entity back, so updateEntityFlags counts this actor
                        // as its target in moveMode 2.
                        entities[i].targetIndex = actor.index;
                    }
                }
            }

            if(contactFlags == 0) {
                if(!linked) {
                    // oldX and oldY are the position on entry, not prevX and prevY. They are
                    // restored only when nothing was linked.
                    actor.x = oldX;
                    actor.y = oldY;
                }

                actor.moveFollow = -1;
                return actor.moveFollow;
            }
        }

        if(pushCount > 0) {
            boolean free = true;

            for(int i = 0; i < 4; ++i) {
                if(sideTiles[i] >= 0) {
                    free = false;
                }
            }

            if(bounceCount > 0) {
                free = false;
            }

            // A push is tried only when there is no side tile and no bounce. A failed push
            // restores the entry position.
            if(free) {
                if(!actor.tryPush(pushCount)) {
                    actor.x = oldX;
                    actor.y = oldY;
                }

                actor.moveFollow = -1;
                return actor.moveFollow;
            }
        }

        if(bounceCount > 0) {
            actor.moveTo(jumpDist, 2560, 2560, -1);
            actor.moveFollow = -1;
            return actor.moveFollow;
        }

        if((actor.flags & 64) != 0) {
            for(int i = 0; i < 4; ++i) {
                if(sideTiles[i] >= 0 && tiles[sideTiles[i]].isActive()) {
                    actor.idleTime = 0;
                }
            }
        }

        int hitTile = actor.moveFollow;
        // Reorder the side tiles to match the actor's facing
        switch(actor.nextTurn()) {
            // Case 1 reverses all four entries, case 2 swaps 0 with 2 and 1 with 3, and case 4
            // swaps 0 with 1 and 2 with 3. Other values keep the order.
            case 1:
                {
                    int swap = sideTiles[0];
                    sideTiles[0] = sideTiles[3];
                    sideTiles[3] = swap;
                    swap = sideTiles[1];
                    sideTiles[1] = sideTiles[2];
                    sideTiles[2] = swap;
                    break;
                }
            case 2:
                {
                    int swap = sideTiles[0];
                    sideTiles[0] = sideTiles[2];
                    sideTiles[2] = swap;
                    swap = sideTiles[1];
                    sideTiles[1] = sideTiles[3];
                    sideTiles[3] = swap;
                    break;
                }
            case 4:
                {
                    int swap = sideTiles[0];
                    sideTiles[0] = sideTiles[1];
                    sideTiles[1] = swap;
                    swap = sideTiles[3];
                    sideTiles[3] = sideTiles[2];
                    sideTiles[2] = swap;
                    break;
                }
            default:
                break;
        }

        if(sideTiles[1] >= 0 && sideTiles[2] >= 0) {
            sideTiles[0] = -1;
        }

        // Duplicates are removed so that onContact runs once per tile.
        for(int i = 0; i < 3; ++i) {
            if(sideTiles[i] != -1) {
                for(int j = i + 1; j < 4; ++j) {
                    if(sideTiles[i] == sideTiles[j]) {
                        sideTiles[j] = -1;
                    }
                }
            }
        }

        if(sideTiles[0] >= 0) {
            if(sideTiles[2] >= 0 && tiles[sideTiles[0]].types[0] != tiles[sideTiles[2]].types[0]) {
                tiles[sideTiles[2]].locked = false;
            }

            if(sideTiles[1] >= 0 && tiles[sideTiles[0]].types[0] != tiles[sideTiles[1]].types[0]) {
                tiles[sideTiles[1]].locked = false;
            }
        }

        for(int i = 0; i < 4; ++i) {
            if(sideTiles[i] >= 0) {
                int tile;
                // hitTile ends up as the last non-negative side tile.
                onContact(tile = sideTiles[i], actor, -1, 0);
                actor.cooldown = 5;
                hitTile = tile;
            }
        }

        if(canStop) {
            actor.moveFollow = hitTile;
            // nextWaveIndex was reset to -1 on entry, so moveTo receives -1 unless a call above
            // changed it.
            actor.moveTo(actor.nextWaveIndex, 2560, 2560, hitTile);
            return hitTile;
        }

        return -1;
    }

    /**
     * Actors with neither flag bit 1 nor 8 can always stop, and so can any actor after a non-wall
     * hit. Otherwise the actor stops only against an active side tile. The checkEntityContacts
     * call refreshes the contact state that slideActor reads later.
     */
    private static boolean canStopHere(Enemy actor) {
        if((actor.flags & 9) != 0) {
            if(wallHits == 0 && zoneHits == 0 && touchCount <= 0 && triggerCount <= 0 && markerHits == 0 && gateHits == 0) {
                checkEntityContacts(actor);

                for(int i = 0; i < 4; ++i) {
                    if(sideTiles[i] >= 0 && tiles[sideTiles[i]].isActive()) {
                        if((actor.flags & 8) != 0) {
                            actor.moveCounter = 0;
                        }

                        return true;
                    }
                }

                return false;
            }

            return true;
        }

        return true;
    }
}
