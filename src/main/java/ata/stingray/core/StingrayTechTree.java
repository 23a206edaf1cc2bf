/*
 * Holds the game's definition records (car types, parts, cities, colors and more) in per-category
 * maps inherited from TechTree, each keyed by an integer. The constructor registers the tree with
 * the Otto bus, so a posted UpdateTechTreeEvent merges new records, records the version and saves
 * to disk. The typed getters cast the generic stored records. Derived lookups, such as colors for
 * a car type, a turf by position, sorted cities and cities per car, scan a whole category on each
 * call. partComponentMap is a lazily built cache that is dropped whenever an update brings parts.
 */
package ata.stingray.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import ata.apekit.TechTree;
import ata.stingray.core.events.client.UpdateTechTreeEvent;
import ata.stingray.core.resources.techtree.Avatar;
import ata.stingray.core.resources.techtree.BoostType;
import ata.stingray.core.resources.techtree.CarColor;
import ata.stingray.core.resources.techtree.CarType;
import ata.stingray.core.resources.techtree.City;
import ata.stingray.core.resources.techtree.Part;
import ata.stingray.core.resources.techtree.PartCategory;
import ata.stingray.core.resources.techtree.PartComponent;
import ata.stingray.core.resources.techtree.Rim;
import ata.stingray.core.resources.techtree.StatCost;
import ata.stingray.core.resources.techtree.TechTreeUpdate;
import ata.stingray.core.resources.techtree.TurfType;
import ata.stingray.core.resources.techtree.TutorialTask;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class StingrayTechTree extends TechTree {

    /**
     * null means the cache must be rebuilt from the current parts on its next use.
     */
    private Map<Integer, PartComponent> partComponentMap = null;
    private final Bus bus;


    public StingrayTechTree(Gson gson, Context context, Bus eventBus) {
        super(gson, context);
        this.bus = eventBus;
        // Registering here means update events can reach this object as soon as it is constructed.
        eventBus.register(this);

    }

    @Override
    public void registerCategories(){
        // These category names must match exactly the strings used in updateTechTree and the
        // getters. Note that "tutorial_task" is singular.
        registerCategory("cars", CarType.class);
        registerCategory("parts", Part.class);
        registerCategory("part_categories", PartCategory.class);
        registerCategory("boosts", BoostType.class);
        registerCategory("cities", City.class);
        registerCategory("turfs", TurfType.class);
        registerCategory("tutorial_task", TutorialTask.class);
        registerCategory("stat_costs", StatCost.class);
        registerCategory("avatars", Avatar.class);
        registerCategory("rims", Rim.class);
        registerCategory("colors", CarColor.class);
    }


    /**
     * Relies on the category already having a map. An existing id is replaced, and a new id is
     * added.
     */
    private <T> void updateTechTreeRecord(String category, int id, T record)
    {
        HashMap<Integer, Object> existingValues = mTechTreeObjects.get(category);

        // overwrite the value, if it existed in the old map, or create a new one:
        existingValues.put(new Integer(id), record);
    }


    @Subscribe
    public void onUpdateTechTree(UpdateTechTreeEvent ev) {
        updateTechTree(ev.techTreeUpdate, ev.version);
    }


    /**
     * A merge, not a replace: a null list leaves its category unchanged, and records missing from
     * a list are kept. The version is set before the records change and is saved with them at the
     * end.
     */
    public synchronized void updateTechTree(TechTreeUpdate techTreeUpdate, float version) {
        mVersion = version;

        if (techTreeUpdate.cars != null) {
            for (CarType car : techTreeUpdate.cars){
                updateTechTreeRecord("cars", car.id, car);
            }
        }

        if (techTreeUpdate.parts != null) {
            for (Part part : techTreeUpdate.parts){
                updateTechTreeRecord("parts", part.id, part);
            }
            // Parts changed, so cached components could be stale.
            partComponentMap = null;
        }

        if (techTreeUpdate.partCategories != null) {
            for (PartCategory partCategory : techTreeUpdate.partCategories){
                updateTechTreeRecord("part_categories", partCategory.id, partCategory);
            }
        }

        if (techTreeUpdate.boosts != null) {
            for (BoostType boostType: techTreeUpdate.boosts){
                updateTechTreeRecord("boosts", boostType.id, boostType);
            }
        }

        if (techTreeUpdate.cities != null) {
            for (City city: techTreeUpdate.cities){
                updateTechTreeRecord("cities", city.id, city);
            }
        }

        if (techTreeUpdate.turfs != null) {
            for (TurfType turf: techTreeUpdate.turfs){
                updateTechTreeRecord("turfs", turf.id, turf);
            }
        }

        if (techTreeUpdate.statCosts != null) {
            for (StatCost statCost: techTreeUpdate.statCosts){
                // Stat costs are keyed by their point value rather than an id, matching
                // getStatCost.
                updateTechTreeRecord("stat_costs", statCost.point, statCost);
            }
        }

        if (techTreeUpdate.tutorialTasks != null) {
            for (TutorialTask tutorialTask : techTreeUpdate.tutorialTasks){
                updateTechTreeRecord("tutorial_task", tutorialTask.id, tutorialTask);
            }
        }

        if (techTreeUpdate.avatars != null) {
            for (Avatar avatar: techTreeUpdate.avatars){
                updateTechTreeRecord("avatars", avatar.id, avatar);
            }
        }

        if (techTreeUpdate.rims != null) {
            for (Rim rim: techTreeUpdate.rims){
                updateTechTreeRecord("rims", rim.id, rim);
            }
        }

        if (techTreeUpdate.colors != null) {
            for (CarColor color: techTreeUpdate.colors){
                updateTechTreeRecord("colors", color.id, color);
            }
        }

        saveToDisk();

    }

    /**
     * Clears every entry in "tech_tree_prefs" with a synchronous commit. The records in memory are
     * left as they are.
     */
    public void resetVersion() {
        mVersion = 0.0f;
        SharedPreferences preferences = context.getSharedPreferences("tech_tree_prefs", Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }



    public HashMap<Integer, TutorialTask> getTutorialTasks()
    {
        // The double cast through Object is needed because generics forbid a direct cast. It is
        // unchecked, so it relies on the category holding only this type.
        return (HashMap<Integer, TutorialTask>)(Object)getCategory("tutorial_task");
    }


    public CarType getCarType(int id) {
        return (CarType) get("cars", id);
    }

    public HashMap<Integer, CarType> getCars() {
        return (HashMap<Integer, CarType>)(Object)getCategory("cars");
    }

    public Part getPart(int id) {
        return (Part) get("parts", id);
    }

    /**
     * Returns null when no component has this id. The map is built on the first call from the
     * parts loaded at that time, and is set back to null when an update brings parts.
     */
    @Nullable
    public PartComponent getPartComponent(int id) {
        if (partComponentMap == null) {
            buildPartComponentMap();
        }
        return partComponentMap.get(id);
    }

    // reconstructs a map of all part components
    private void buildPartComponentMap() {
        // If two components share an id, the one visited last wins. HashMap iteration order is
        // unspecified. Every part must have a non-null partComponents list.
        partComponentMap = new HashMap<>();
        for (Map.Entry<Integer, Object> entry : getCategory("parts").entrySet()) {
            Part part = (Part)entry.getValue();
            for (PartComponent partComponent: part.partComponents) {
                partComponentMap.put(partComponent.id, partComponent);
            }
        }
    }

    public BoostType getBoostType(int id){
        return (BoostType) get("boosts", id);
    }

    public TutorialTask getTutorialTask(int id){
        return (TutorialTask) get("tutorial_task", id);
    }

    public City getCity(int id) {
        return (City) get("cities", id);
    }

    public TurfType getTurf(int id) {
        return (TurfType) this.get("turfs", id);
    }

    public StatCost getStatCost(int point) {
        return (StatCost) this.get("stat_costs", point);
    }

    public Avatar getAvatar(int id) {
        return (Avatar) get("avatars", id);
    }

    public Rim getRim(int id) {
        return (Rim) get("rims", id);
    }

    public HashMap<Integer, Rim> getRims() {
        return (HashMap<Integer, Rim>)(Object)getCategory("rims");
    }

    public CarColor getColor(int id) {
        return (CarColor) get("colors", id);
    }

    public HashMap<Integer, CarColor> getColors() {
        return (HashMap<Integer, CarColor>)(Object)getCategory("colors");
    }

    /**
     * Returns a new map each time, holding only colors whose cityId equals the type's unlockCity.
     * For example, unlockCity 2 keeps only colors with cityId 2.
     */
    public HashMap<Integer, CarColor> getColors(CarType type) {
        HashMap<Integer, CarColor>specificColors = new HashMap<>();
        for (Map.Entry<Integer, CarColor> entry : getColors().entrySet()) {
            if (entry.getValue().cityId == type.unlockCity){
                specificColors.put(entry.getKey(), entry.getValue());
            }
        }
        return specificColors;
    }

    public HashMap<Integer, Avatar> getAvatars() {
        return (HashMap<Integer, Avatar>)(Object)getCategory("avatars");
    }

    @Nullable
    public TurfType getTurfByPosition(int cityId, int districtId, int positionId) {
        TurfType retTurfType = null;
        for(Map.Entry<Integer, Object> entry : getCategory("turfs").entrySet()) {
            TurfType tmpTurfType = (TurfType)entry.getValue();
            if (tmpTurfType.cityId == cityId && tmpTurfType.districtId == districtId && tmpTurfType.positionId == positionId) {
                retTurfType = tmpTurfType;
                break;
            }
        }
        return retTurfType;
    }

    public PartCategory getPartCategory(int id) {
        return (PartCategory) get("part_categories", id);
    }

    /**
     * Returns a new list, which may be empty, in map iteration order. Each stored category string
     * must be non-null for equals to work.
     */
    public List<PartCategory> getPartSubcategories(String category) {
        List<PartCategory> list = new ArrayList<PartCategory>();
        for (Map.Entry<Integer, Object> entry: getCategory("part_categories").entrySet()) {
            PartCategory partCategory = (PartCategory) entry.getValue();
            if (partCategory.category.equals(category)) {
                list.add(partCategory);
            }
        }
        return list;
    }

    public List<City> getSortedCities()
    {
        List<City> cities = new ArrayList<City>();
        for (Map.Entry<Integer, Object> entry: getCategory("cities").entrySet())
        {
            cities.add((City)entry.getValue());
        }
        // Ascending by sortRank. Collections.sort is stable, so cities with equal ranks keep their
        // map order.
        Collections.sort(cities, new CityComparator());
        return cities;
    }

    /**
     * Turns each city's validCars into a map from car type id to cities. A car with no city has no
     * entry, so get returns null for it. A city appears twice if its validCars repeats an id.
     */
    public SparseArray<List<City>> getCarUnlockedCities()
    {
        SparseArray<List<City>> carUnlockedCities = new SparseArray<>();
        for (Map.Entry<Integer, Object> entry: getCategory("cities").entrySet())
        {
            City city = (City)entry.getValue();
            for(int carTypeId: city.validCars)
            {
                List<City> citiesList = carUnlockedCities.get(carTypeId);
                if(citiesList == null)
                {
                    citiesList = new ArrayList<City>();
                    carUnlockedCities.put(carTypeId, citiesList);
                }
                citiesList.add(city);
            }
        }
        return carUnlockedCities;
    }

    private class CityComparator implements Comparator<City> {
        @Override
        public int compare(City lhs, City rhs) {
            // compareTo gives the ordering without the overflow risk of subtracting ranks.
            return Integer.valueOf(lhs.sortRank).compareTo(Integer.valueOf(rhs.sortRank));
        }
    }





}
