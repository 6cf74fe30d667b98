/*
 * Models one billiard ball: its position, velocity, pocketing state and how it is drawn. The
 * position is the top-left corner of the ball's bitmap, and the centre is always taken as pos +
 * radius. Each frame, move() proposes a step of velocity * timeStep. tryMove then checks that step
 * against other balls through BallPhysics, and against the rails, corner points and pocket mouths,
 * before checkPocket tests for capture and damping slows the ball. Once a ball is captured,
 * pocket() builds a trail of points toward the hole, and drawBall plays it back one point per
 * call. The size, timeStep and damping statics are shared by every ball, and the balls list must
 * be assigned before any movement or placement check.
 */
package com.EvneNix.android.poolbilliard.physics;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.EvneNix.android.poolbilliard.GameView;
import com.EvneNix.android.poolbilliard.engine.TableOverlay;
import com.EvneNix.android.poolbilliard.utils.GameSettings;
import com.EvneNix.android.poolbilliard.utils.LogUtils;
import com.EvneNix.android.poolbilliard.utils.ScreenLayout;
import com.EvneNix.android.poolbilliard.utils.SoundManager;

import java.util.ArrayList;

@SuppressLint("RtlHardcoded")
public class Ball {
   
    /**
     * drawShadow reads these statics. They are shared by every ball and must be assigned before
     * shadows are drawn.
     */
    public static Bitmap shadowImage;
    public static double scaleX;
    public static double scaleY;
    public static double offsetX;
    public static double offsetY;

    public  int     number;
    private Bitmap  bitmap;
    public  boolean isBlack;
    private GameView table;   
    
    /**
     * These three are computed once, when the class loads, from ScreenLayout.ballDiameter;
     * updateSizes does not recompute them.
     */
    public static double radius = ScreenLayout.ballDiameter / 2f;
    public static double diameter = ScreenLayout.ballDiameter;
    public static double radiusSquared = radius * radius;
    public  double velocityX, velocityY;
    /**
     * Top-left corner of the ball's square, not its centre.
     */
    public  double posX, posY;
    /**
     * Position before the latest move step; hasMoved compares against it.
     */
    double prevX, prevY;
    /**
     * The initial friction of 1.75 gives timeStep = 0.051 * 1.75 = 0.08925, and damping =
     * ScreenLayout.friction raised to the power 1.75.
     */
    private static double friction = 175f / 100d;
    public static double timeStep = 51f / 1000f * friction;
    public static double damping = Math.pow(ScreenLayout.friction, friction);

    public boolean ghost;
    public  Ball        partner;
    public  int         firstHitType = -1;
    public  double      speedTolerance = 0.0001;
    public  boolean     pocketed = false;
    boolean             spotted = false;
    /**
     * Points the ball is drawn at while it drops into a pocket; trailIndex is the next one
     * drawBall uses.
     */
    private ArrayList<PointF> trail = new ArrayList<PointF>();
    private int         trailIndex = 0;
    public  boolean     animating = false;
    boolean             visible = true;
    boolean             outlined = false;
    public  int         alpha = 255;
    public  ArrayList< Ball > balls;
    /**
     * Index into TableOverlay.railPolygon of the hole this ball was captured by or snapped to.
     */
    public  int         holeIndex;
    // 1 for balls 1-7, 2 for balls 9-15, -1 otherwise
    public  int         ballType = -1;

    /**
     * A single rectangle shared by all balls, reused by drawCircle so that drawing allocates
     * nothing.
     */
    private static RectF arcRect = new RectF();

    
/**
 * Filled by BallPhysics.findTargetContact: the ball that was struck and the top-left position this
 * ball is placed at when they touch.
 */
public class Contact {
        public Ball ball;
        double hitX;
        double hitY;
    }

    // -----------------------------------------------------------------
    public Ball(Ball ball2 ) {
        table = ball2.table;
        bitmap = ball2.bitmap;
        velocityX = ball2.velocityX;
        velocityY = ball2.velocityY;
        posX = ball2.posX;
        posY = ball2.posY;
        prevX = ball2.prevX;
        prevY = ball2.prevY;
        number = ball2.number;
        ghost = ball2.ghost;
    }
    
    // -----------------------------------------------------------------
    public Ball(GameView aTable, Bitmap[] bitmaps, double dx, double dy, double[] position, int ballNumber) {
        table = aTable;
        bitmap = bitmaps[0];
        velocityX = dx;
        velocityY = dy;
        posX = position[0];
        posY = position[1];
        prevX = posX;
        prevY = posY;
        number = ballNumber;
        
        if ( number >= 1 && number <= 7 ) {
             ballType = 1;
        } else if ( number >= 9 && number <= 15 ) {
             ballType = 2;
        } else if ( number == 8 ) {
             isBlack = true;
             ballType = -1;
        } else {
            ballType = -1;
        }

        alpha = 255;
    }
    
    /**
     * Returns the opposite type: ball 3 (type 1) gives 2, ball 12 (type 2) gives 1, and the 8 ball
     * gives -1.
     */
    public int getGroup() {
        return ballType == 1 ? 2 : 
               ballType == 2 ? 1 : -1;
    }
    
    // -----------------------------------------------------------------
    public static void updateSizes() {
        // The time step and damping follow the measured frame time, so movement per frame scales
        // with frame duration.
        friction = GameView.averageFrameTime / 8.0;
        timeStep = 51f / 1000f * friction;
        damping = Math.pow(ScreenLayout.friction, friction);
    }

    // -----------------------------------------------------------------
    public void move() {
        double velSquared = (velocityX * velocityX + velocityY * velocityY);
        
        // Once the squared speed drops below ScreenLayout.unitSquared, the velocity is zeroed, so
        // isStopped stays true and later frames return here at once.
        if ( isStopped() || velSquared < ScreenLayout.unitSquared || pocketed) {
            velocityX = 0;
            velocityY = 0;
            return;
        }

        // Saved before any change, so hasMoved also notices positions set inside tryMove by a
        // contact or a rail hit.
        prevX = posX;
        prevY = posY;

        // dx and dy are the candidate position, not offsets.
        double dx = this.posX + velocityX * timeStep;
        double dy = this.posY + velocityY * timeStep;
        
        // tryMove may reposition the ball itself (at a contact point or a rail hit) and then
        // returns false, so the candidate is applied only when the path is clear or the ball is
        // out of bounds with no wall hit found.
        if (tryMove(dx, dy)) {
            this.posX = dx;
            this.posY = dy;
        }

        // Capture is tested at wherever the ball ended up, including a contact point or a bounce
        // point.
        checkPocket(this.posX, this.posY);

        // Damping is applied once per frame after the step; for example, damping 0.98 turns
        // velocity (100, 0) into (98, 0).
        velocityX *= damping;
        velocityY *= damping;
        
        // Any change of position, along either axis, runs the stuck check.
        if (!pocketed && hasMoved()) 
            handleStuck(this);        
    }

   /**
    * Ball contacts are checked before rails, so a ball that hits another ball this frame never
    * runs the rail test. The candidate is rejected when a collision is handled, when the ball is
    * already pocketed and out of bounds, or when bounceOffWall handled a wall or pocket-mouth hit.
    */
   private boolean tryMove(double dx, double dy) {
        if (handleCollision(dx, dy)) 
            return false;
        if (isOutOfBounds(dx, dy)) {
            if (pocketed || bounceOffWall(dx, dy))
                return false;
        }
        return true;

    }

    /**
     * Returns true when a real target is found. In that case this ball has already been moved to
     * the contact point and velocities have usually been exchanged. On the first contact while
     * table.gameOverFlag is false and the ball is not outlined, the flag is set. If the target
     * sits exactly on the x of dotPoints[1], the two balls become partners, touch is disabled and
     * no velocity exchange happens. The value from resolveCollision sets the loudness of the
     * collision sound.
     */
    private boolean handleCollision(double dx, double dy) {
        Contact contact = BallPhysics.findTargetContact(this, dx, dy, balls);
        Ball target = contact != null ? contact.ball : null;

        if (target == null || target == this)
            return false;

        this.posX = contact.hitX;
        this.posY = contact.hitY;

        if (!table.gameOverFlag && !outlined) {
            table.gameOverFlag = true;
            // Exact double equality, so the target must be precisely on that x coordinate.
            if (target.posX == TableOverlay.dotPoints[1][0]) {
                // Link both balls when the target sits on the second spot
                table.touchDisabled = true;
                partner = target;
                target.partner = this;
                return true;
            }
        }

        float hit = BallPhysics.resolveCollision(this, target);
        if (!target.outlined) 
            SoundManager.playBallCollision(hit);
        
        return true;
    }

    /**
     * Called from move with this ball. A ball found outside the rails that is neither spotted nor
     * pocketed is logged, assigned the nearest hole and sent through pocket(), which starts its
     * trail. Otherwise the ball is simply made visible again.
     */
    private void handleStuck(Ball ball) {
        // Kiem tra xem bi co bi ket vao bien hoac trong lo
        if (isOutOfBounds(ball.posX, ball.posY) && !ball.spotted && !ball.pocketed) {
            LogUtils.logWarning(
                            "",
                            "invalid location "+ ball.toString() + " hole: " + ball.holeIndex);
            snapToPocket(ball);
            ball.pocket();
        } else {
            ball.visible = true;
        }
    }

    private void snapToPocket(Ball ball) {
        // Starts far above any real squared distance, so the first hole always becomes the first
        // candidate.
        double shortestDistance = 1000000000;
        int closest = 0;
        double x = ball.posX + radius;
        double y = ball.posY + radius;
        for (int i = 0; i < TableOverlay.railPolygon.length; i++) {
            double hx = TableOverlay.railPolygon[i][0] - x;
            double hy = TableOverlay.railPolygon[i][1] - y;
            double distance = (hx * hx + hy * hy);
            if (distance < shortestDistance) {
                shortestDistance = distance;
                closest = i;
            }
        }

        // Sets only the state; the caller runs pocket() afterwards.
        ball.pocketed = true;
        ball.holeIndex = closest;
    }

    // -----------------------------------------------------------------
    private void checkPocket(double x, double y) {
        double dx; 
        double dy;
        double distanceSq = 0;
        
        if (!pocketed) {
            for (int i = 0; i < TableOverlay.railPolygon.length; i++) {
                dx = x + radius - TableOverlay.railPolygon[i][0];
                dy = y + radius - TableOverlay.railPolygon[i][1];
                distanceSq = (dx * dx + dy * dy);
                
                // Middle pockets use the smaller capture radius (middleReachSq) and corner pockets
                // use cushionRadiusSq. Distances are measured from the ball centre (posX + radius)
                // to the pocket point, and the first pocket in range wins.
                if ( TableOverlay.railPolygon[i] == TableOverlay.topMidPocket || 
                     TableOverlay.railPolygon[i]  == TableOverlay.bottomMidPocket) {
                    if (distanceSq <= TableOverlay.middleReachSq) {
                        pocketed = true;
                        holeIndex = i;
                        break; 
                    }
                }
                else {
                    if (distanceSq <= TableOverlay.cushionRadiusSq) {
                        pocketed = true;
                        holeIndex = i;
                        break; 
                    }
                }
            }
        }
        // This runs whenever pocketed is true after the loop, which includes a ball that was
        // already pocketed on entry.
        if (pocketed) {
            pocket();    
        }        
    }

    /**
     * Takes a top-left position. Crossing the left or right rail always counts as out of bounds,
     * but crossing the top or bottom rail counts only when the ball is not in a pocket opening
     * along that rail.
     */
    public static boolean isOutOfBounds(double posX, double posY) {
        return (posX < TableOverlay.left || 
                posX + diameter > TableOverlay.right ||
                (posY < TableOverlay.top && !isInTopPocket(posX, posY)) || 
                (posY + diameter > TableOverlay.bottom && !isInBottomPocket(posX, posY)));
    }

    /**
     * Two zones are accepted, both between the top-left and top-right pocket x. The inside zone
     * holds a centre above the pocket line but no deeper than pocketRadius - radius, and kept a
     * radius away from each side. The entering zone holds a centre at most one radius below the
     * line, at least a radius from both corner points. Example: with radius 10, pocketRadius 30
     * and the pocket line at y = 100, inside needs the centre y to lie in (80, 100).
     */
    public static boolean isInTopPocket(double posX, double posY) {
        double pocketRadius = TableOverlay.pocketRadius;
        double leftPocketX = TableOverlay.topLeftPocket[0];
        double leftPocketY = TableOverlay.topLeftPocket[1];
        double rightPocketX = TableOverlay.topRightPocket[0];
        double rightPocketY = TableOverlay.topRightPocket[1];
        double ballCenterX = posX + Ball.radius;
        double ballCenterY = posY + Ball.radius;

        boolean inside = ballCenterX > leftPocketX + Ball.radius
                && ballCenterX < rightPocketX - Ball.radius
                && ballCenterY > leftPocketY - pocketRadius + Ball.radius
                && ballCenterY < leftPocketY;

        double dlx = leftPocketX - ballCenterX;
        double dly = leftPocketY - ballCenterY;

        double drx = rightPocketX - ballCenterX;
        double dry = rightPocketY - ballCenterY;

        // The 1.00001 factor lets a ball exactly one radius from a corner point count as entering,
        // despite rounding.
        boolean entering = ballCenterX > leftPocketX
                && ballCenterX < rightPocketX
                && ballCenterY >= leftPocketY
                && ballCenterY <= leftPocketY + Ball.radius
                && ((dlx * dlx + dly * dly) * 1.00001) >= Ball.radiusSquared
                && ((dry * dry + drx * drx) * 1.00001) >= Ball.radiusSquared;

        return inside || entering;
    }

    public static boolean isInBottomPocket(double posX, double posY) {
        double pocketRadius = TableOverlay.pocketRadius;
        double leftPocketX = TableOverlay.bottomLeftPocket[0];
        double leftPocketY = TableOverlay.bottomLeftPocket[1];
        double rightPocketX = TableOverlay.bottomRightPocket[0];
        double rightPocketY = TableOverlay.bottomRightPocket[1];
        double xc = posX + Ball.radius;
        double yc = posY + Ball.radius;
        // This mirrors isInTopPocket for the bottom row: the depth is measured downward from the
        // bottom pocket line.
        boolean inside = xc > leftPocketX + Ball.radius && xc < rightPocketX - Ball.radius
                && yc < leftPocketY + pocketRadius - Ball.radius
                && yc > leftPocketY;

        double dlx = (leftPocketX - xc); // distance to left
        double dly = (leftPocketY - yc);
        double drx = (rightPocketX - xc); // distance to right
        double dry = (rightPocketY - yc);

        // The mirror of the entering zone: a centre on or above the bottom line by at most one
        // radius, and clear of both corner points by a radius.
        boolean entering = xc > leftPocketX
                && xc < rightPocketX
                && yc <= leftPocketY
                && yc >= leftPocketY - Ball.radius
                && ((dlx * dlx + dly * dly) * 1.00001) >= Ball.radiusSquared
                && ((dry * dry + drx * drx) * 1.00001) >= Ball.radiusSquared;

        return (inside || entering);
    }

    /**
     * Stricter than isOutOfBounds: pocket openings do not count, and the ball must lie strictly
     * inside all four rails and overlap no other ball in balls.
     */
    public boolean isValidPosition(double x, double y) {
        return isInsideTable(x, y) && !overlapsOtherBall(x, y);
    }

    private boolean isInsideTable(double x, double y) {
        return (x > TableOverlay.left && x + diameter < TableOverlay.right &&
                y > TableOverlay.top && y + diameter < TableOverlay.bottom);
    }

   private boolean overlapsOtherBall(double x, double y) {
        for (Ball ball : balls) {
            // Ball does not override equals, so this is an identity check that skips the ball
            // itself.
            if (!this.equals(ball) && isOverlapping(ball, x, y)) {
                return true;
            }
        }
        return false;
    }

    private boolean isOverlapping(Ball ball, double x, double y) {
        double distanceX = ball.posX - x;
        double distanceY = ball.posY - y;
        // Comparing top-left corners is the same as comparing centres, because all balls share one
        // radius.
        return (distanceX * distanceX + distanceY * distanceY) < ScreenLayout.ballDiameterSq;
    }

    // -----------------------------------------------------------------
    public boolean isStopped() {
        return velocityX == 0 && velocityY == 0;
    }
    
    // -----------------------------------------------------------------
    public void setVelocity(double speed, double degrees) {
        double rad = Math.toRadians(degrees);
        velocityX = speed * Math.cos(rad);
        velocityY = speed * Math.sin(rad);
    }
    
    // --------------------------------------------------------------------
    private boolean bounceOffWall(double nextX, double nextY) {
        boolean bounce = false;
        
        boolean inPocket = 
                isInTopPocket(this.posX, this.posY) ||
                isInBottomPocket(this.posX, this.posY);
        if (inPocket) {
            bounce = true;
            // A ball above the top rail uses the top pocket line; anything else uses the bottom
            // line.
            double pocketY = (this.posY < TableOverlay.top) ? TableOverlay.topLeftPocket[1] : TableOverlay.bottomLeftPocket[1];
            bounceOffRail(this.posX, this.posY, pocketY);
        } else {
            double currentX = this.posX;
            double currentY = this.posY;
            double[] wallHit = findWallHit(nextX, nextY);
            double hitRatio = wallHit[0];
            double wall = wallHit[1];
            
            double dx = nextX - currentX;
            double dy = nextY - currentY;

            // A step with no wall hit leaves hitRatio at infinity (infinity * 0.999 is still
            // infinity), so no bounce is reported.
            if (hitRatio >= 0 && hitRatio <= 1) {
                bounce = true;
                
                dx = (dx * hitRatio) + this.posX;
                dy = (dy * hitRatio) + this.posY;               
                double centered = dx + radius;
 
                if (wall == 1 || wall == 2) {
                    boolean top = (wall == 1);

                    if (centered > TableOverlay.topLeftPocket[0] &&
                            centered < TableOverlay.topRightPocket[0] &&
                            !isNearPocket()) {
                        double pocketY = top ? TableOverlay.topLeftPocket[1] : TableOverlay.bottomLeftPocket[1];
                        bounceOffRail(dx, dy, pocketY);
                    } else {
                        this.posX = dx;
                        this.posY = dy;
                        velocityY = -velocityY * ScreenLayout.restitution;             
                    }
                } else {
                    this.posX = dx;
                    this.posY = dy;
                    velocityX = -velocityX * ScreenLayout.restitution;    
                }
            }
        }
        return bounce;
    }

    private boolean isNearPocket() {

        return isNearPocketCorner(TableOverlay.topLeftPocket[0], TableOverlay.topLeftPocket[1])
                || isNearPocketCorner(TableOverlay.topRightPocket[0], TableOverlay.topRightPocket[1])
                || isNearPocketCorner(TableOverlay.bottomLeftPocket[0], TableOverlay.bottomLeftPocket[1])
                || isNearPocketCorner(TableOverlay.bottomRightPocket[0], TableOverlay.bottomRightPocket[1]);
    }

    private boolean isNearPocketCorner(double px, double py) {
        double cx = this.posX + radius;
        double cy = this.posY + radius;
        double distanceX = px - cx;
        double distanceY = py - cy;

        // The 0.99 factor widens the reach slightly: with radius 10, radiusSquared is 100 and
        // squared distances up to about 101.01 still count.
        return (0.99 * (distanceX * distanceX + distanceY * distanceY)) <= radiusSquared;
    }

    /**
     * Scratch results owned by this ball, reset and refilled on every bounceOffRail call.
     */
    private CollisionResult leftRay = new CollisionResult();
    private CollisionResult rightRay = new CollisionResult();

    /**
     * Casts the ball's motion toward both corner points on the given pocket line and adopts the
     * earliest hit found within this frame's timeStep, taking its position and its reflected
     * velocity. With no such hit, the ball reverses velocityX when it is within 20% of a radius of
     * either corner x and its centre is beyond the top or bottom rail; otherwise it reverses
     * velocityY. The x values always come from the top pockets, while pocketY supplies the y.
     */
    private void bounceOffRail(double nextX, double nextY, double pocketY) {
        double endX = TableOverlay.topLeftPocket[0];
        double fromCenter = nextX + radius;

        // Compares the ball's left edge to the left point with its right edge to the right point.
        // For example, left x 100, right x 500 and a ball with radius 10 at posX 120 gives 20
        // versus 370, so the left point becomes endX.
        if (Math.abs(endX - (fromCenter - radius)) < Math.abs(TableOverlay.topRightPocket[0] - (fromCenter + radius))) {
            endX = TableOverlay.topLeftPocket[0];
        } else {
            endX = TableOverlay.topRightPocket[0];
        }
        
        double startX = (endX == TableOverlay.topLeftPocket[0]) ? 
                TableOverlay.topRightPocket[0] : TableOverlay.topLeftPocket[0];

        resetRays();
        computeRayHit(nextX, nextY, endX, pocketY, leftRay);
        computeRayHit(nextX, nextY, startX, pocketY, rightRay);

        CollisionResult earliest = pickEarliestHit();
        // A reset result keeps distance 0, which passes this test; computeRailHit also uses
        // distance 0 to keep the ball where it is.
        if (earliest.distance < timeStep) {
            this.posX = earliest.hitX;
            this.posY = earliest.hitY;
            velocityX = earliest.dirX;
            velocityY = earliest.dirY;
        } else {
            double threshold = (radius * 0.2);
            fromCenter = (this.posY + radius);
            boolean leftRight = (fromCenter <= TableOverlay.top || fromCenter >= TableOverlay.bottom);
            if ( (this.posX < TableOverlay.topLeftPocket[0] + threshold || this.posX + diameter > TableOverlay.topRightPocket[0] - threshold) 
                    && leftRight) {
                velocityX = -velocityX;
            } else {
                velocityY = -velocityY;
            }
        }
    }

    /**
     * When both distances are non-negative: if both results are valid, the nearer wins; if only
     * one is valid, it wins; if neither is, the farther wins. When either distance is negative,
     * the larger distance wins. For example, left 0.3 valid and right 0.1 invalid gives left.
     */
    private CollisionResult pickEarliestHit() {
        if (!(leftRay.distance < 0) && !(rightRay.distance < 0)) {
            if (leftRay.valid && rightRay.valid) {
                return leftRay.distance < rightRay.distance ? leftRay : rightRay;
            }
            return leftRay.valid ? leftRay : rightRay.valid ? rightRay
                    : leftRay.distance > rightRay.distance ? leftRay : rightRay;
        }
        return leftRay.distance > rightRay.distance ? leftRay : rightRay;
    }

    /**
     * Needed before each cast because computeRayHit and computeRailHit write only some fields on
     * each branch.
     */
    private void resetRays() {
        reset(leftRay);
        reset(rightRay);
    }

    private void reset(CollisionResult rayHit) {
        rayHit.hitX = 0;
        rayHit.hitY = 0;
        rayHit.dirX = 0;
        rayHit.dirY = 0;
        rayHit.distance = 0;
        rayHit.valid = false;
    }

    /**
     * A hit position (top-left), the velocity after the hit, the time along the current velocity,
     * and whether the hit came from the corner-circle solution.
     */
    private class CollisionResult {

        private double hitX;
        private double hitY;
        private double dirX;
        private double dirY;
        private double distance;
        private boolean valid = false;
    }

    /**
     * Moves the centre along the step and finds the fraction at which it reaches each rail line,
     * each line inset by one radius. It keeps the smallest fraction in [0, 1] and reports the wall
     * as 1 top, 2 bottom, 3 left, 4 right, or 0 for none. Example: centre y 50, topBound 40 and dy
     * -20 give (40 - 50) / -20 = 0.5, returned as 0.4995 so the ball stops just short of the rail.
     */
    private double[] findWallHit(double nextX, double nextY) {
        double wall;
        double hitRatio;
        double centerX = this.posX + radius;
        double centerY = this.posY + radius;
        double destX = nextX + radius;
        double destY = nextY + radius;
        double dx = (destX - centerX);
        double dy = (destY - centerY);

        double topBound = TableOverlay.top + radius;
        double bottomBound = TableOverlay.bottom - radius;
        double leftBound = TableOverlay.left + radius;
        double rightBound = TableOverlay.right - radius;

        hitRatio = Double.POSITIVE_INFINITY;
        wall = 0;
        if (dy != 0) {

            hitRatio = (topBound - centerY) / dy;
            if (hitRatio >= 0 && hitRatio <= 1 && hitRatio < Double.POSITIVE_INFINITY) {
                wall = 1;
            } else {
                // Reset to infinity so the bottom and side comparisons below only accept a real
                // hit.
                hitRatio = Double.POSITIVE_INFINITY;
            }

            double bottomRatio = (bottomBound - centerY) / dy;
            if (bottomRatio >= 0 && bottomRatio <= 1 && bottomRatio < hitRatio) {
                hitRatio = bottomRatio;
                wall = 2;
            }
        }

        if (dx != 0) {

            double leftRatio = (leftBound - centerX) / dx;
            if (leftRatio >= 0 && leftRatio <= 1 && leftRatio < hitRatio) {
                hitRatio = leftRatio;
                wall = 3;
            }

            double rightRatio = (rightBound - centerX) / dx;
            if (rightRatio >= 0 && rightRatio <= 1 && rightRatio < hitRatio) {
                hitRatio = rightRatio;
                wall = 4;
            }
        }
        double[] hitInfo = new double[2];
        hitInfo[0] = hitRatio * 0.999;
        hitInfo[1] = wall;

        return hitInfo;
    }

    /**
     * Solves |centre + v*t - corner|^2 = radius^2 for t, a quadratic with A = |v|^2, B = 2(d.v)
     * and C = |d|^2 - radius^2, where d is the centre minus the corner. It takes the smaller root,
     * or the larger one when the smaller is negative. If the contact lies past this frame (t > 1
     * in real time), it records only the distance and a flipped dirY and leaves valid false. A
     * negative discriminant or an out-of-bounds contact falls back to computeRailHit.
     */
    private void computeRayHit(double nextX, double nextY, double endX, double endY, CollisionResult rayHit) {
        double unit = 1;
        double px = this.posX + radius;
        double py = this.posY + radius;
        double dx = px - endX;
        double dy = py - endY;
        
        // Scale down very large velocities
        if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) > 1000.0) {
            // Velocity 1500 gives unit 1000 and vx 1.5. t then grows by the same factor, so t /
            // unit recovers the real time, and vx * t still equals the real displacement.
            unit = 1000.0;
        }

        double vx = this.velocityX / unit;
        double vy = this.velocityY / unit;

        double A = (vx * vx + vy * vy);
        double B = 2 * (dx * vx + dy * vy);
        double disc = B * B - 4 * A * (dx * dx + dy * dy - radiusSquared);
        if (disc < 0) {
            computeRailHit(endX, endY, rayHit);
            return;
        }

        double disSqrt = Math.sqrt(disc);
        double t0 = (-B + disSqrt) / (2 * A);
        double t1 = (-B - disSqrt) / (2 * A);
        double t = Math.min(t0, t1);
        if (t < 0) {
            t = Math.max(t0, t1);
        }

        if (t > 1.0 * unit) { // da hit rail, khong hit pocket
            rayHit.hitX = nextX;
            rayHit.hitY = nextY;
            rayHit.dirY = -vy * ScreenLayout.restitution;
            rayHit.distance = t / unit;
            return;
        }

        // Shrinking t slightly keeps the ball just short of touching the corner.
        t *= 0.999;
        px = this.posX + vx * t;
        py = this.posY + vy * t;
        
        if (!isOutOfBounds(px, py)) {
            rayHit.hitX = px;
            rayHit.hitY = py;
            rayHit.distance = t / unit;
            rayHit.valid = true;

            // Ban phan xa
            computeReflection(endX, endY, px, py, rayHit);
        } else {
            computeRailHit(endX, endY, rayHit);
        }
    }

    /**
     * Finds the time to reach the corner's x and the time to reach the pocket-depth line above the
     * top rail or below the bottom rail. The right corner subtracts diameter because posX is the
     * left edge. The top line is chosen only when endY is at or above the top rail and the ball
     * moves up. If the smaller absolute time, scaled by 0.999, lies in (0, 1), the hit is stored
     * and the axis reached first is reflected with restitution. valid is never set here.
     */
    private void computeRailHit(double endX, double endY, CollisionResult rayHit) {
        double dx;
        double dy;
        double t;

        // Calculate time to x-boundary
        if (endX == TableOverlay.topRightPocket[0]) {
            dx = (endX - diameter) - this.posX;
        } else {
            dx = endX - this.posX;
        }

        t = (velocityX != 0) ? dx / this.velocityX : Double.POSITIVE_INFINITY;

        boolean top = (endY <= TableOverlay.top && velocityY < 0);
        dy = top ? TableOverlay.top - TableOverlay.pocketRadius : TableOverlay.bottom + TableOverlay.pocketRadius - diameter;
        dy = dy - posY;

        // Calculate time to y-boundary
        double tY = (velocityY != 0) ? dy / this.velocityY : Double.POSITIVE_INFINITY;        
        double tmin = Math.min(Math.abs(t), Math.abs(tY)) * 0.999;

        if (tmin > 0 && tmin < 1) {
            rayHit.hitX = this.posX + this.velocityX * tmin;
            rayHit.hitY = this.posY + this.velocityY * tmin;
            rayHit.distance = tmin;

            if (t < tY) {
                rayHit.dirX = -this.velocityX * ScreenLayout.restitution;
                rayHit.dirY = this.velocityY;
            } else {
                rayHit.dirY = -this.velocityY * ScreenLayout.restitution;
                rayHit.dirX = this.velocityX;
            }
        }

        // A hit that would leave the table keeps the ball in place with distance 0.
        if (isOutOfBounds(rayHit.hitX, rayHit.hitY)) {
            rayHit.hitX = this.posX;
            rayHit.hitY = this.posY;
            rayHit.distance = 0;
        }
    }

    private void computeReflection(double bx, double by, double px, double py, CollisionResult rayHit) {
        // reflect the velocity about the line from the pocket corner to the ball centre
        double ix = px + radius;
        double iy = py + radius;
        double ax = velocityX;
        double ay = velocityY;
        double tx = ix - bx;
        double ty = iy - by;
        // Dividing by |n|^2 instead of normalising n avoids a square root. Example: n = (0, 10)
        // and v = (3, -4) give dot = -40 / 100 = -0.4, so the new velocity is (3, -4 + 8) = (3,
        // 4), scaled by restitution.
        double dot = (ax * tx + ay * ty) / (tx * tx + ty * ty);
        rayHit.dirX = (ax - (2 * tx * dot)) * ScreenLayout.restitution;
        rayHit.dirY = (ay - (2 * ty * dot)) * ScreenLayout.restitution;
    }

    // -----------------------------------------------------------------
    public void pocket() {
        buildTrail(this.posX, this.posY);
        if (!outlined) {
            SoundManager.playSound(2, 0);
            table.onBallPocketed(this);
        }
    }

    // -----------------------------------------------------------------
    void buildTrail(double startX, double startY) {
        if (!pocketed || trail.size() > 0) {
            return;
        }

        // Xac dinh do dai duong di
        double v = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        int pathLength = trailLength(v);
        
        double hx = TableOverlay.railPolygon[holeIndex][0] - radius;
        double hy = TableOverlay.railPolygon[holeIndex][1] - radius;
        double edge = (radius * 0.1d);

        if (holeIndex == 1) { 
            hy -= edge;
        } else if (holeIndex == 4) {
            hy += edge;
        }

        double xs = (hx - startX) / (pathLength + 1);
        double ys = (hy - startY) / (pathLength + 1);
        if (visible) {
            for (int i = 0; i <= pathLength + 1; i++) {
                trail.add(new PointF((float) (startX + i * xs),
                                     (float) (startY + i * ys)));
            }
        }
        
        pathLength = scaledSteps(20);
        for (int i = 1; i <= pathLength; i++) {
            trail.add(new PointF((float) hx, (float) hy));
        }
        trailIndex = 0;
        animating = true;
    }

    /**
     * Faster balls get shorter trails: v <= 5 gives 20, v = 50 gives 700 / 50 = 14, v = 20 gives
     * 35, which is clamped to 20, and v = 100 gives 7, which is raised to 10. The result is then
     * scaled to the frame time.
     */
    private int trailLength(double v) {
        int pathLength;
        if (v <= 5) {
            pathLength = 20;
        } else {
            pathLength = (int) (20 * (35 / v));
            pathLength = Math.max(Math.min(pathLength, 20), 10);
        }
        return scaledSteps(pathLength);
    }

    private int scaledSteps(int n) {
        // Keeps the animation duration steady: with averageFrameTime 16, n is unchanged; at 32, n
        // is halved. Values below 1 are treated as 1, so the division never uses zero.
        return (int)( 16d / Math.max(GameView.averageFrameTime, 1) * n);
    }

    // --------------------------------------------------------------------
    public boolean hasMoved() {
        return posX != prevX || posY != prevY;
    }

    // -----------------------------------------------------------------
    public void placeAtPocket() {
        velocityX = velocityY = 0;
        this.posX = TableOverlay.railPolygon[holeIndex][0] -  radius;
        this.posY = TableOverlay.railPolygon[holeIndex][1] - radius;
        spotted = true;
    }

    // Dai bi vao vi tri
    public void release() {
        if (pocketed) {
            pocketed = false;
            findFreeSpot();
            spotted = false;
            prevX = posX;
            prevY = posY;
            velocityX = velocityY = 0;
            
            // reset animation
            animating = false;
            // Removing every element of the list from itself empties it.
            trail.removeAll(trail);
            trailIndex = 0;
        }
    }

    // --------------------------------------------------------------------
    private void findFreeSpot() {
        double lx = TableOverlay.dotPoints[0][0];

        for (double ly = TableOverlay.dotPoints[0][1]; ly > TableOverlay.top; ly -= radius) {
            boolean blocked = false;
            for (Ball ball : balls) {
                if (ball != this && BallPhysics.isPointInBall(lx, ly, ball)) {
                    blocked = true;
                    break;
                }
            }

            if (!blocked) {
                posX = lx;
                posY = ly;
                return;
            }
        }
    }

    // --------------------------------------------------------------------
    public void copyFrom(Ball ball) {
        velocityX = ball.velocityX;
        velocityY = ball.velocityY;
        posX = ball.posX;
        posY = ball.posY;
        prevX = ball.prevX;
        prevY = ball.prevY;
    }

    /**
     * Draws nothing while pocketed or animating. The shadow is shifted left by offsetX and down by
     * offsetY, then pushed further in proportion to the ball's distance from the table centre, so
     * a ball at the exact centre gets only the fixed shift.
     */
    public void drawShadow(Canvas canvas, Paint paint) {
        if (pocketed || animating) {
            return;
        }
        
        float screenX = (float)posX + ScreenLayout.offsetX;
        float screenY = (float)posY + ScreenLayout.offsetY;

        float shadowX = (float)(screenX - offsetX);
        float shadowY = (float)(screenY + offsetY);

        float x = (float)(shadowX + ((posX - TableOverlay.centerX) / TableOverlay.innerWidth) * scaleX);
        float y = (float)(shadowY + ((posY - TableOverlay.centerY) / TableOverlay.innerHeight) * scaleY);

        canvas.drawBitmap(shadowImage, x, y, paint);
    }
    
    /**
     * While a pocketed ball is animating, each call draws the next trail point and advances
     * trailIndex by one, with the last few points faded. When the trail is used up, animating
     * turns off, and a spotted ghost ball is moved far off screen.
     */
    public void drawBall(Canvas canvas, Paint paint) {
        float x;
        float y;

        paint.setAlpha(alpha);
        // Do duong khi b roi vao lo
        float frames = trail.size();
        // The index check stops the read past the last trail point on the calls after the trail
        // ends.
        if (pocketed && animating && !trail.isEmpty() && trailIndex < frames) {
            x = trail.get(trailIndex).x + ScreenLayout.offsetX;
            y = trail.get(trailIndex).y + ScreenLayout.offsetY;

            fadeTrail(paint);
            trailIndex++;
        } else {
            x = (float) posX + ScreenLayout.offsetX;
            y = (float) posY + ScreenLayout.offsetY;
        }
      
        if (!outlined) {
            canvas.drawBitmap(bitmap, x, y, paint);
        } else
            drawCircle(x, y, canvas, paint);

        if (pocketed && trailIndex >= trail.size() && !trail.isEmpty()) {
            // Kết thúc animation
            animating = false;
            if (ghost && spotted) {
                // ẩn bi
                posY = -100000;
                posX = -100000;
            }
        }
    }

    /**
     * A pocketed ball points at its hole. Otherwise the line runs along the velocity for radius *
     * (1.5 + impact ratio); with no partner, that is 2.5 radii. Example: velocity (3, 4) gives k =
     * 4/3 and unitDx = 1 / sqrt(1 + 16/9) = 0.6, so the direction is (0.6, 0.8). With zero
     * velocity, signum gives 0 and the line has zero length.
     */
    public void drawDirection(Canvas canvas, Paint paint) {
        double initialPosX = posX + radius;
        double initialPosY = posY + radius;
        double endPosX;
        double endPosY;
        if (pocketed) {
            endPosX = TableOverlay.railPolygon[holeIndex][0];
            endPosY = TableOverlay.railPolygon[holeIndex][1];
        } else {
            double steps = 1.5 + getImpactRatio();
            double length = radius * steps;
            if (velocityX != 0) {
                double k = velocityY / velocityX;
                double unitDx = 1.0 / Math.sqrt(1.0 + k * k);
                double unitDy = length * k * unitDx * Math.signum(velocityX);
                unitDx = length * unitDx * Math.signum(velocityX);
                endPosX = unitDx + initialPosX;
                endPosY = unitDy + initialPosY;
            } else {
                endPosX = initialPosX;
                endPosY = Math.signum(velocityY) * length + initialPosY;
            }
        }

        // Draw the direction line from the ball centre
        canvas.drawLine((float) (initialPosX + ScreenLayout.offsetX),
                (float) (initialPosY + ScreenLayout.offsetY),
                (float) (endPosX + ScreenLayout.offsetX),
                (float) (endPosY + ScreenLayout.offsetY), paint);

    }

    /**
     * The share of the pair's combined speed carried by this ball: speeds 3 and 1 give 0.75. It
     * returns 1.0 with no partner and 0 when both balls are still.
     */
    private double getImpactRatio() {
        double k = 0.0;
        if (partner == null) 
            return 1.0;
        
        double v1 = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
        double v2 = Math.sqrt(partner.velocityX * partner.velocityX + partner.velocityY * partner.velocityY);
        double v = v1 + v2;
        if (v <= 0) {
            return k;
        }
        
        k = v1 / v;

        return k;
    }

    // -----------------------------------------------------------------
    private void drawCircle(float x, float y, Canvas canvas, Paint paint) {
        float diameter = (float) (2 * radius);
        arcRect.set(x, y, (x + diameter), (y + diameter));

        canvas.drawArc(arcRect, 0, 360, false, paint);
    }

    /**
     * Over the last five trail points, alpha falls by 51 per step (255 / 5 in integer maths):
     * index size - 5 gives 255 and size - 1 gives 51. Trails of five points or fewer are not
     * faded.
     */
    private void fadeTrail(Paint paint) {
        // duong do caang ve sau caang nhat
        float frameNum = trail.size();
        int fadeStart = 5;
        if (fadeStart < frameNum && trailIndex >= frameNum - fadeStart) {
            int alpha = (int)((frameNum - trailIndex) * (255 / 5));
            if (paint != null) {
                paint.setAlpha(alpha);
            }
        }
    }

    /**
     * Requires a spotted ball that has finished animating, and that is either not a ghost or not
     * allowed to shoot by GameSettings.allowsShot.
     */
    public boolean isReadyToPlace() {
        return (!ghost || !GameSettings.allowsShot(this)) &&
                spotted && !animating;
    }

    /**
     * Leaves prevX, prevY and the velocity untouched, so the next hasMoved may report movement.
     */
    public void setPosition(double posX, double posY) {
        this.posX = posX;
        this.posY = posY;
    }
    
    /**
     * Coordinates and velocity are truncated to ints; handleStuck uses this text in its warning
     * log.
     */
    @Override
    public String toString() {
        return number + " pos = ["+ (int)posX + " " + (int)posY +
                     "]" + "," + "  v = [" + (int)velocityX + " " +
                     (int)velocityY + "]";
    }
}
