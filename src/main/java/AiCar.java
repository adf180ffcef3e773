/**
 * A car that drives itself along the level's racing line (LevelScene.controlPoints): a rival, or,
 * left in MODE_END, the slow chase car that RaceScreen puts in front of a targeted rival.
 */
public final class AiCar extends Car {

    public boolean targeted;

    // speed held on the line; 0 means the car's own maxSpeed
    public float trackSpeed;

    private float paceFactor = 1.0F;

    public AiCar() {
        mode = MODE_END;
    }

    /**
     * One row of the level's AI roster after the car model: power, grip and brake in percent of the
     * base car (100 = top speed 130, grip steers 150 degrees per second, brake 100).
     */
    public void setStart(short power, short grip, short brake) {
        mode = MODE_CHASE;
        configure(power, grip, brake);
    }

    /**
     * Rubber band: a rival 400 units or more behind the player speeds up by 10%, one as far ahead
     * eases off by 10%. A targeted rival is stuck behind the chase car and holds 70%.
     */
    public void updateAi(float dt, Car player) {
        float gap = (player.segmentProgress - segmentProgress) / 400.0F;
        paceFactor = targeted ? 0.7F : 1.0F + 0.1F * MathUtil.clamp(gap, -1.0F, 1.0F);
    }

    // steers toward the next point of the racing line and holds the pace, then runs Car's speed step
    public void update(float dt) {
        short[][] line = level == null ? null : level.controlPoints;
        if (line != null) {
            float[] position = getPosition();
            controlIndex = MathUtil.findNext(line, controlIndex, position, level.hasMode);
            short[] target = line[controlIndex];
            float wanted = -(MathUtil.atan2(target[1] - position[1], target[0] - position[0]) * 57.29578F);
            float turn = MathUtil.angleDiff(wanted, heading);
            float step = 500.0F * steerRate * dt;
            heading += MathUtil.clamp(turn, -step, step);
            float pace = (trackSpeed > 0.0F ? trackSpeed : maxSpeed * paceFactor) * (Math.abs(turn) > 45.0F ? 0.6F : 1.0F);
            if (speed > pace) {
                speed -= brakeDecel * dt;
                return;
            }
        }
        super.update(dt);
    }
}
