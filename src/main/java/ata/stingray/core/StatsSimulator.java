/*
 * Turns a car's base stats, its aggregated part stats and a driver's stats into performance
 * figures. getMultiplier maps each driver stat against the car's required stat to a factor.
 * getRaceStats blends those factors into acceleration, braking and skidpad ratings and rescales
 * 0-60 time and top speed. getPerformancePointsWithUserPart previews fitting a part, using
 * getCarStatsWithUserPart, and turns the resulting stats into an integer score. techTree is
 * injected and must be set before getRaceStats or the part methods are called.
 */
package ata.stingray.core;

import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarRequiredStats;
import ata.stingray.core.resources.CarStats;
import ata.stingray.core.resources.Driver;
import ata.stingray.core.resources.IDisplayableCarPart;
import ata.stingray.core.resources.PartStats;
import ata.stingray.core.resources.RaceStats;
import ata.stingray.core.resources.UserPart;
import ata.stingray.core.resources.techtree.CarType;

import javax.inject.Inject;

public class StatsSimulator {
    @Inject
    StingrayTechTree techTree;

    private static float steeringMinPerformance = 0.9f, throttleMinPerformance = 0.9f, brakeControlMinPerformance = 0.8f, focusMinPerformance = 0.9f, basePerformance = 0.5f;
	private static float LBS_PER_KG = 2.20462f;
	
	/**
	 * Three ranges: at or above the required stat the factor is 1. Between base and required, it
	 * rises linearly from minMultiplier to 1; for example, base 4, required 10, min 0.9 and stat 7
	 * give 0.5*0.1+0.9 = 0.95. At or below base, it falls quadratically toward basePerformance, so
	 * stat 2 gives 0.5+0.4*0.25 = 0.6. The two lower ranges meet at minMultiplier when the stat
	 * equals base.
	 */
	private double getMultiplier(int playerStat, float base, float required, float minMultiplier) {
		double multiplier;
		
		if (required <= playerStat) {
			multiplier = 1;
		} else if (playerStat <= base) {
			multiplier = basePerformance + (minMultiplier-basePerformance) * (Math.pow(playerStat / base, 2f));
		} else {
			multiplier = (playerStat - base) / (required-base) * (1-minMultiplier) + minMultiplier;
		}
		
		return multiplier;
	}
	
	public CarStats getPerformanceStat(CarStats baseStats, CarStats aggregates, CarRequiredStats carStats, Driver.Stats userStats) {
        double steeringMultiplier = getMultiplier(userStats.steering, 0, carStats.steering, steeringMinPerformance),
            throttleMultiplier = getMultiplier(userStats.throttle, 0, carStats.throttle, throttleMinPerformance),
            brakeControlMultiplier = getMultiplier(userStats.brakeControl, 0, carStats.brakeControl, brakeControlMinPerformance),
            focusMultiplier = getMultiplier(userStats.focus, 0, carStats.focus, focusMinPerformance);


        // The weights 1.4+1.2+1.7 sum to the divisor 4.3, so the factor is 1 when the aggregates
        // equal the base stats. Power enters inverted, so doubling it makes 3.6/4.3, about 0.84,
        // and 0-60 falls by about 16%. LBS_PER_KG cancels out of the weight ratio.
        double zt = baseStats.zeroToSixty * ((1.4*baseStats.power/aggregates.power + 1.2*(aggregates.weight/LBS_PER_KG)/(baseStats.weight/LBS_PER_KG) + 1.7*aggregates.skidpad/baseStats.skidpad) / 4.3);
        // Same shape with weights 1.7, 2.5 and 1.5, which sum to the 5.7 divisor.
        double qm = baseStats.quarterMile * ((1.7*baseStats.power/aggregates.power + 2.5*(aggregates.weight/LBS_PER_KG)/(baseStats.weight/LBS_PER_KG) + 1.5*aggregates.skidpad/baseStats.skidpad) / 5.7);
		CarStats performanceStats = new CarStats();
        performanceStats.zeroToSixty = (float)zt;
        performanceStats.quarterMile = (float)qm;
        performanceStats.brakingDistance = aggregates.brakingDistance;
		return performanceStats;
	}

    public RaceStats getRaceStats(int carType, CarStats aggregates, CarStats baseStats, CarRequiredStats carStats, Driver.Stats userStats) {
        CarType baseCarStats = techTree.getCarType(carType);

        double steeringMultiplier = getMultiplier(userStats.steering, baseCarStats.minimumStats.steering, carStats.steering, steeringMinPerformance),
                throttleMultiplier = getMultiplier(userStats.throttle, baseCarStats.minimumStats.throttle, carStats.throttle, throttleMinPerformance),
                brakeControlMultiplier = getMultiplier(userStats.brakeControl, baseCarStats.minimumStats.brakeControl, carStats.brakeControl, brakeControlMinPerformance),
                focusMultiplier = getMultiplier(userStats.focus, baseCarStats.minimumStats.focus, carStats.focus, focusMinPerformance);

        // Each weight set sums to 1 (0.5+0.4+0.1 and 0.25+0.2+0.55), so a driver meeting every
        // requirement scores 1.0 in both ratings.
        double accelPerformance = 0.5 * steeringMultiplier + 0.4f * throttleMultiplier + 0.1 * focusMultiplier,
            decelPerformance = brakeControlMultiplier,
            skidPadPerformance = 0.25 * steeringMultiplier + 0.2 * throttleMultiplier + 0.55 * focusMultiplier;

        double zt = baseStats.zeroToSixty * ((1.4*baseStats.power/aggregates.power + 1.2*(aggregates.weight/LBS_PER_KG)/(baseStats.weight/LBS_PER_KG) + 1.7*aggregates.skidpad/baseStats.skidpad) / 4.3);
        // Top speed divides by the same factor that multiplies 0-60 time, so changes that lower
        // 0-60 raise top speed.
        double ts = baseStats.topSpeed / (((1.4*baseStats.power/aggregates.power + 1.2*(aggregates.weight/LBS_PER_KG)/(baseStats.weight/LBS_PER_KG) + 1.7*aggregates.skidpad/baseStats.skidpad) / 4.3));

        // Writes into the caller's aggregates object, which the returned RaceStats then wraps.
        aggregates.zeroToSixty = (float)zt;
        aggregates.topSpeed = (float)ts;

        return new RaceStats(aggregates, (float)accelPerformance, (float)decelPerformance, (float)skidPadPerformance);
    }

    public int getPerformancePointsWithUserPart(Car car, CarType carType, IDisplayableCarPart part) {
        PartStats carStats = getCarStatsWithUserPart(car, part);
        double zt = carType.baseStats.zeroToSixty * ((1.4*carType.baseStats.power/carStats.power + 1.2*(carStats.weight/LBS_PER_KG)/(carType.baseStats.weight/LBS_PER_KG) + 1.7*carStats.skidpad/carType.baseStats.skidpad) / 4.3);

        // A shorter 0-60 earns more points: zt 10 gives 0, and zt 5 gives (1.5^1.4-1)*2000, about
        // 1528. Braking points are inversely proportional to braking distance.
        double perZt=(Math.pow(1+((10-zt)/10), 1.4)-1)*2000;
        double perSk=(Math.pow(0.35+carStats.skidpad, 4)-0.35f)*540;
        double perBD=(719.4411/(carStats.brakingDistance * 0.696))*20;

        return (int)(perBD+perSk+perZt);
    }

    /**
     * Starts from the car's aggregates and, if a different part is equipped in the same category,
     * swaps its stats for the candidate's. If the candidate itself is equipped, the aggregates
     * come back unchanged. For example, power 300 with an installed part of +20 and a candidate of
     * +35 gives 315.
     */
    public PartStats getCarStatsWithUserPart(Car car, IDisplayableCarPart part) {
        PartStats carStats = new PartStats();
        carStats.power = car.aggregateStats.power;
        carStats.weight = car.aggregateStats.weight;
        carStats.skidpad = car.aggregateStats.skidpad;
        carStats.brakingDistance = car.aggregateStats.brakingDistance;
        carStats.topSpeed = car.aggregateStats.topSpeed;

        UserPart installedPart = car.getEquippedPart(techTree, part.getPartCategory(techTree).id);

        if(installedPart!=null && installedPart.id != part.getId()){
            //Remove stats of installed part first
            carStats.power -= installedPart.stats.power;
            carStats.weight -= installedPart.stats.weight;
            carStats.skidpad -= installedPart.stats.skidpad;
            carStats.brakingDistance -= installedPart.stats.brakingDistance;
            carStats.topSpeed -= installedPart.stats.topSpeed;
        }

        //If this part isn't installed, add in its stats
        if(installedPart==null || installedPart.id != part.getId()){
            carStats.power += part.getPartStats().power;
            carStats.weight += part.getPartStats().weight;
            carStats.skidpad += part.getPartStats().skidpad;
            carStats.brakingDistance += part.getPartStats().brakingDistance;
            carStats.topSpeed += part.getPartStats().topSpeed;
        }

        return carStats;
    }

    public CarStats getCarStats(PartStats partStats, CarStats baseCarStats) {
        return baseCarStats;
    }
}
