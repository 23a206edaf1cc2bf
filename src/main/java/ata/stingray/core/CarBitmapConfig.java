/*
 * Describes one request to render a car image: the car type and colors, camera and depth-of-field
 * settings, caching options, and the callback that receives the bitmap. Static factories build it
 * for the player's car at a screen location, for another or PvP player's car, or for a catalogue
 * sample. Each factory sets a name that getUniquePrefix combines with the car type id and version
 * to form a cache key. Callers must set dimension before isValid passes.
 */
package ata.stingray.core;

import android.graphics.Color;

import ata.apekit.asset.ApeAssetManager;
import ata.stingray.core.resources.Car;
import ata.stingray.core.resources.CarUsed;
import ata.stingray.core.resources.techtree.CarType;

public class CarBitmapConfig {

    public ApeAssetManager.ApeBitmapLoadedCallback callback;

    public Car car;

    public CarType carType;

    protected String name;

    public int color;
    public boolean pearlescent;
    public int secondColor;

    public CarUsed carUsed;

    public int dimension;
    public float angle;
    public float distance = 106.06f;
    public float cameraHeight = 40f;
    public boolean enableDepthOfField = false;
    public float focusDistance = 2048f;
    public float blurDistance = 2050f;
    public float nearPlane = 32f;
    public float nearPlaneWidth = 8f;

    public boolean forceGenerate = false;
    public boolean cacheToDisk = true;
    public boolean cacheInMemory = true;
    public int version = 0;

    /**
     * The file name becomes the config name for the player's own car, giving one cache entry per
     * location, car type and version.
     */
    public static enum PlayerBitmapLocations {

        RACEPREP("player_raceprep"),
        RACERESULT("player_raceresult"),
        CARSELECT("player_carselect"),
        RACE("player_race"),
        TURFOWNED("player_owned"),
        TURNABLE("player_turnable");


        String fileName;

        private PlayerBitmapLocations(String fileName) {
            this.fileName = fileName;
        }

        public String toString() {
            return fileName;
        }
    }

    private CarBitmapConfig(CarType carType, String sampleName, CarUsed carUsed, int ownerId, int version) {
        this.carType = carType;
        this.carUsed = carUsed;
        // Example: ownerId 42, car type 7 and sampleName "_a" give "enemy_ownerId_42_7_a". The
        // color fields stay at their defaults.
        this.name = "enemy_ownerId_" + ownerId + "_" + carType.id + sampleName;
        this.version = version;
    }

    /**
     * Same as above, but the version stays at 0.
     */
    private CarBitmapConfig(CarType carType, String sampleName, CarUsed carUsed, int ownerId) {
        this.carType = carType;
        this.carUsed = carUsed;
        this.name = "enemy_ownerId_" + ownerId + "_" + carType.id + sampleName;
    }


    public static CarBitmapConfig createForOtherPlayer(CarType carType, String sampleName, CarUsed carUsed, int ownerId, int version) {
        return new CarBitmapConfig(carType, sampleName, carUsed, ownerId, version);
    }

    public static CarBitmapConfig createForPvpPlayer(CarType carType, String sampleName, CarUsed carUsed, int ownerId) {
        return new CarBitmapConfig(carType, sampleName, carUsed, ownerId);
    }

    public static CarBitmapConfig createForPlayer(Car car, CarType carType, PlayerBitmapLocations location) {
        return new CarBitmapConfig(car, carType, location);
    }

    private CarBitmapConfig(Car car, CarType carType, PlayerBitmapLocations location) {
        this.car = car;
        this.carType = carType;
        this.name = location.toString();
        this.color = car.color;

        // The second color is copied only for pearlescent cars. Otherwise it stays 0.
        if (car.pearlescent) {
            this.pearlescent = true;
            this.secondColor = car.secondColor;
        }
    }

    private CarBitmapConfig(CarType carType, String sampleName, int version) {
        this.carType = carType;
        // Samples use the car type's default color.
        this.color = carType.color;
        this.name = "sample_car_" + sampleName;
        this.version = version;
    }

    public static CarBitmapConfig createForSample(CarType carType, String sampleName, int version) {
        return new CarBitmapConfig(carType, sampleName, version);
    }

    public boolean isValid() {
        return (carType != null && dimension != 0);
    }

    public String getUniquePrefix() {
        return getUniquePrefix(name, carType, version);
    }

    public static String getUniquePrefix(String name, CarType carType, int version) {
        // Example: name "player_race", car type 7 and version 2 give
        // "player_race_cartype_7_version_2".
        return name + "_cartype_" + carType.id + "_version_" + version;
    }

    public float[] getHSV() {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Color.colorToHSV gives hue in degrees (0 to 360) and saturation and value in 0 to 1. The
        // division puts all three in 0 to 1. Example: a blue hue of 240 becomes about 0.667.
        hsv[0] /= 360f;
        return hsv;
    }

    public float[] getSecondHSV() {
        float[] hsv = new float[3];
        Color.colorToHSV(secondColor, hsv);
        hsv[0] /= 360f;
        return hsv;
    }
}
