/*
 * Turns CarStats plus three experience factors into physics values for a race: engine force, grip,
 * braking, top speed and a speed-dependent resistance. The constructor fixes these once, and
 * setMultipliers then scales what the getters return. getAcceleration(speed) stores its unscaled
 * result, which the no-arg overload reuses, so call it first or the no-arg form returns 0.
 */
package ata.stingray.core.resources;

public class RaceStats {
    /**
     * Public and not final; a change alters values built afterwards and every getter that applies
     * it.
     */
    public static float SPEED_MULTIPLIER = 1.5f;
    public static float LBS_PER_KG = 2.20462f;
    
    private float maxSpeedMultiplier = 1f;
    private float skidpadMultiplier = 1f;
    private float accelerationMultiplier = 1f;
    private float decelerationMultiplier = 1f;
    
    private float engineForce; // engine force in newtons
    private float skidpad; //skidpad in g's
    private float weight;  // weight in kg
    private float deceleration;
    private float maxSpeed; // top speed in m/s
    
    private float dragConstant;   // k in F = kv^2
    private float rrConstant;     // k in F = kv

    private float acceleration; // acceleration in g's

    public RaceStats(CarStats cs, float expAcceleration, float expDeceleration, float expSkidpad) {


        if (cs.zeroToSixty > 9.1) {
            // Slower cars, with zeroToSixty above 9.1, lose force in proportion: 18.2 gives
            // 30940.002 / 2, about 15470 N; faster ones gain by a 1.3 power of the gap.
            engineForce = 30940.002f / (1.0f + (cs.zeroToSixty - 9.1f) / 9.1f);
        } else {
            engineForce = (float) (30940.001953125 * (1.0 + Math.pow(9.1 - cs.zeroToSixty, 1.3) / 9.1));
        }
        engineForce *= expAcceleration;

        skidpad = (float) (Math.pow(0.5f + cs.skidpad, 2) - .5) * 2.3f * expSkidpad;
        // Mass is the same 916 kg for every car, whatever cs holds.
        weight = 916.0f;

        deceleration = (719.4411f / (cs.brakingDistance * 0.696f)) * expDeceleration * SPEED_MULTIPLIER;

        maxSpeed = cs.topSpeed * 0.447f * expAcceleration * SPEED_MULTIPLIER; 

        // Chosen so that drag plus rolling resistance, k v (v + 30), equals engine force at
        // maxSpeed; net acceleration is then zero there when maxSpeedMultiplier is 1.
        dragConstant = engineForce / (maxSpeed * (maxSpeed+30));
        rrConstant = dragConstant * 30;
    }

    public void setMultipliers(float accelerationMultiplier, float decelerationMultiplier,
                                        float skidpadMultiplier, float maxSpeedMultiplier) {
        this.accelerationMultiplier = accelerationMultiplier;
        this.decelerationMultiplier = decelerationMultiplier;
        this.skidpadMultiplier = skidpadMultiplier;
        this.maxSpeedMultiplier = maxSpeedMultiplier;
    }
    
    public float getAcceleration(float currentSpeed) {
        float dragForce = (currentSpeed * currentSpeed * dragConstant) / maxSpeedMultiplier;
        float rrForce = (currentSpeed * rrConstant) / maxSpeedMultiplier;
        acceleration = ((engineForce - dragForce - rrForce) / weight) / 9.8f;
        return acceleration * accelerationMultiplier * SPEED_MULTIPLIER;
    }
    
    public float getAcceleration() {
        return acceleration * accelerationMultiplier * SPEED_MULTIPLIER;
    }

    public float getDeceleration() {
        return deceleration * decelerationMultiplier * 2;
    }

    public float getSkidpad() {
        return skidpad * skidpadMultiplier;
    }

    public float getMaxSpeed() {
        return maxSpeed * maxSpeedMultiplier;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(RaceStats.class.getSimpleName());
        sb.append(": Engine Force: ").append(engineForce);
        sb.append(" Skidpad:").append(skidpad);
        sb.append(" Deceleration: ").append(deceleration);
        return sb.toString();
    }
}
