/*
 * Produces an int that moves from a start value to an end value as time passes, recomputed from
 * the system clock on every value call rather than stepped. begin fixes the start time, and
 * isStarted turns true once the clock passes it. The type picks the curve: linear, quadratic or
 * cubic ease in and out, or motion driven by velocity and acceleration, one variant of which turns
 * back. The two factories here set the linear and quadratic types.
 */
package com.evnenex.mtk.b;

public final class Tween {
    private int type;
    private float velocity;
    private float acceleration;
    /**
     * Integer.MAX_VALUE means unset; type 3 stores its turning point here, and resolveStart then
     * uses it in place of from.
     */
    private int limit = Integer.MAX_VALUE;
    /**
     * Last type 5 position, kept so isFinished can tell when it reaches to.
     */
    private int current = 0;
    private long startTime = 0L;
    private long delay = 0L;
    private boolean started = false;
    private boolean finished = false;
    private int from;
    private int to;
    private long duration;

    private Tween(int fromVal, int toVal, int durationMs) {
        this.from = fromVal;
        this.to = toVal;
        this.duration = (long) durationMs;
    }

    public static Tween linear(int targetVal, int durationMs) {
        Tween motion = new Tween(0, targetVal, durationMs);
        motion.type = 0;
        return motion;
    }

    public static Tween create(int fromVal, int toVal, int durationMs) {
        Tween motion = new Tween(fromVal, toVal, durationMs);
        motion.type = 1;
        return motion;
    }

    private int computeValue() {
        if (this.isFinished()) {
            return this.to;
        } else if (!this.isStarted()) {
            return this.from;
        } else {
            // Between start and finish the value grows in proportion to elapsed time: from 0 to
            // 240 over 500 ms gives 120 at 250 ms, and the result is capped so it never passes to.
            // With duration 0, isFinished holds whenever isStarted does, so this division is never
            // reached.
            int delta = (int) (System.currentTimeMillis() - this.startTime);
            int result = (int) ((float) delta * (this.to - this.from) / this.duration + (float) this.from);
            return this.to < this.from ? Math.max(this.to, result) : Math.min(this.to, result);
        }
    }

    private int resolveStart() {
        return this.limit != Integer.MAX_VALUE ? this.limit : this.from;
    }

    public final void begin() {
        // A delay set beforehand pushes the start time into the future, so isStarted stays false
        // and value returns from until that time passes; setDelay after begin does not change the
        // current run.
        this.startTime = System.currentTimeMillis() + this.delay;
        this.started = true;
    }

    public final void setDelay(long rate) {
        this.delay = rate;
    }

    public final boolean isStarted() {
        return this.started && System.currentTimeMillis() - this.startTime > 0L;
    }

    public final boolean isFinished() {
        // Nothing ends before begin. Type 3 ends only when its own motion sets finished; type 5
        // also ends when current reaches to; the others end once duration has passed after the
        // start time.
        return this.started && (this.type == 3 ? this.finished : (this.type == 5 ? ((System.currentTimeMillis() > this.duration + this.startTime) || (this.to > 0 && this.current >= this.to) || (this.to < 0 && this.current <= this.to)) : (System.currentTimeMillis() > this.duration + this.startTime)));
    }

    public final int value() {
        int result;
        switch (this.type) {
            case 0:
            default:
                result = this.computeValue();
                break;
            case 1: {
                // quadratic ease in and out
                if (this.isFinished()) {
                    result = this.to;
                    break;
                }
                if (!this.isStarted()) {
                    result = this.from;
                    break;
                }
                long total = this.duration;
                // Elapsed time is capped at the duration, and mid is half of it; the first half
                // climbs as t squared and the second half mirrors it, meeting at the midpoint.
                // From 0 to 200 over 400 ms gives 25 at 100 ms, 100 at 200 ms and 175 at 300 ms.
                float t = Math.min((float) (System.currentTimeMillis() - this.startTime), (float) total);
                float v = Math.abs(this.to - this.from);
                float mid = total >> 1;
                float eased;
                if (this.from < this.to) {
                    eased = t > mid ? this.from + (-mid * mid + 2.0F * mid * t - t * t / 2.0F) * v / (mid * mid)
                            : this.from + v * t * t / (mid * mid) / 2.0F;
                } else {
                    // For a falling value the same curve is measured back from to using the time
                    // left, so it starts at from and settles on to.
                    float remaining = total - t;
                    eased = remaining > mid ? (-mid * mid + 2.0F * mid * remaining - remaining * remaining / 2.0F) * v / (mid * mid) + this.to
                            : remaining * (v * remaining) / (mid * mid) / 2.0F + this.to;
                }
                result = (int) eased;
                break;
            }
            case 2: {
                if (!this.isStarted()) {
                    result = this.from;
                    break;
                }
                long elapsedTime = System.currentTimeMillis() - this.startTime;
                // Here velocity and acceleration act per millisecond, and the direction follows
                // the sign of velocity.
                int distance = (int) (Math.abs(this.velocity) * elapsedTime - ((elapsedTime * elapsedTime) >> 1) * this.acceleration);
                result = (this.velocity < 0.0F ? distance * -1 : distance) + this.from;
                break;
            }
            case 3: {
                // accelerated motion that turns back once the velocity changes sign
                if (this.isFinished()) {
                    result = this.to;
                    break;
                }
                if (!this.isStarted()) {
                    result = this.from;
                    break;
                }
                long elapsedTime = System.currentTimeMillis() - this.startTime;
                // Position after the elapsed ms, with velocity per second and acceleration per
                // second squared: velocity 100 and acceleration 0 move it 50 in 500 ms.
                int offset = (int) (this.velocity * elapsedTime / 1000.0F + this.acceleration * (elapsedTime * elapsedTime / 1E06F / 2.0F));
                float newVelVal = elapsedTime * this.acceleration / 1000.0F + this.velocity;
                if (this.from < this.to) {
                    if (this.resolveStart() + offset < this.to) {
                        // While the value has not reached to and the velocity keeps its sign and
                        // is not zero, the plain position is returned.
                        if (!(this.velocity * newVelVal < 0.0F) && newVelVal != 0.0F) {
                            result = this.resolveStart() + offset;
                            break;
                        }

                        // Once the velocity turns or reaches zero, the travel to the turning
                        // point, a times s squared over 2 with s = |v / a|, becomes the new start
                        // in limit. The clock then restarts from rest, with the acceleration
                        // doubled and its sign set by the direction of travel.
                        float stopTime = Math.abs(this.velocity / this.acceleration);
                        int spring = (int) Math.abs(stopTime * (this.acceleration * stopTime) / 2.0F) * (this.velocity > 0.0F ? 1 : -1);
                        if (this.velocity > 0.0F) {
                            this.acceleration = -(this.acceleration * 2.0F);
                        } else {
                            this.acceleration *= 2.0F;
                        }

                        this.limit = this.from + spring;
                        this.velocity = 0.0F;
                        this.startTime = System.currentTimeMillis();
                        result = spring + this.from;
                        break;
                    }
                } else if (this.from > this.to && this.resolveStart() + offset > this.to) {
                    if (!(this.velocity * newVelVal < 0.0F) && newVelVal != 0.0F) {
                        result = this.resolveStart() + offset;
                        break;
                    }

                    float stopTime = Math.abs(this.velocity / this.acceleration);
                    int spring = (int) Math.abs(stopTime * (this.acceleration * stopTime) / 2.0F) * (this.velocity > 0.0F ? 1 : -1);
                    if (this.velocity < 0.0F) {
                        this.acceleration = -this.acceleration * 2.0F;
                    } else {
                        this.acceleration *= 2.0F;
                    }

                    this.limit = this.from + spring;
                    this.velocity = 0.0F;
                    this.startTime = System.currentTimeMillis();
                    result = spring + this.from;
                    break;
                }

                // Reaching or passing to, or from being equal to to, marks the tween finished, so
                // isFinished holds and later calls return to.
                this.finished = true;
                result = this.to;
                break;
            }
            case 4: {
                // cubic ease in and out
                if (this.isFinished()) {
                    result = this.to;
                    break;
                }
                if (!this.isStarted()) {
                    result = this.from;
                    break;
                }
                long total = this.duration;
                // Cubic counterpart of the quadratic case: from 0 to 200 over 400 ms, the first
                // half gives 12 at 100 ms and the second half 187 at 300 ms, truncated from 12.5
                // and 187.5.
                float t = Math.min((float) (System.currentTimeMillis() - this.startTime), (float) total);
                float v = Math.abs(this.to - this.from);
                float pt = total >> 1;
                float eased;
                if (this.from < this.to) {
                    if (t > pt) {
                        double base = this.from;
                        eased = (float) ((1.0D - Math.pow(total - t, 3.0D) / (Math.pow(pt, 3.0D) * 2.0D)) * v + base);
                    } else {
                        eased = (float) (this.from + Math.pow(t, 3.0D) * v / Math.pow(pt, 3.0D) / 2.0D);
                    }
                } else {
                    // A falling value again measures the curve from to, so at t 0 the result is to
                    // plus the full span, which is from.
                    float remaining = total - t;
                    if (remaining > pt) {
                        double base = this.to;
                        eased = (float) ((1.0D - Math.pow(total - remaining, 3.0D) / (Math.pow(pt, 3.0D) * 2.0D)) * v + base);
                    } else {
                        eased = (float) (this.to + Math.pow(remaining, 3.0D) * v / Math.pow(pt, 3.0D) / 2.0D);
                    }
                }
                result = (int) eased;
                break;
            }
            case 5: {
                if (this.isFinished()) {
                    result = this.to;
                    this.current = result;
                    break;
                }
                if (!this.isStarted()) {
                    // Unlike the other types, this one reports 0 before starting, and its
                    // positions count from 0 instead of from.
                    result = 0;
                    break;
                }
                long elapsedTime = System.currentTimeMillis() - this.startTime;
                float pt = this.velocity * elapsedTime / 1000.0F;
                // Velocity per second and acceleration per second squared give the current
                // distance. It snaps to to once it reaches to on the side of to's sign, and the
                // stored current lets isFinished end the tween.
                this.current = (int) (elapsedTime * elapsedTime / 1E06F * this.acceleration / 2.0F + pt);
                if (this.current > 0 && this.current >= this.to || this.current < 0 && this.current <= this.to) {
                    this.current = this.to;
                }
                result = this.current;
                break;
            }
        }
        return result;
    }
}
