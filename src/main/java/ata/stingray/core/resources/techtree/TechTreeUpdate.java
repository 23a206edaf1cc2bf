/*
 * Container bundling lists of eleven tech-tree entry types, from cars, colors and rims through
 * cities, turfs, boosts, avatars and stat costs, into one object with no logic.
 */
package ata.stingray.core.resources.techtree;

import java.util.List;

public class TechTreeUpdate {
    public List<CarType> cars;
    public List<CarColor> colors;
    public List<Rim> rims;
    public List<Part> parts;
    public List<PartCategory> partCategories;
    public List<City> cities;
    public List<TurfType> turfs;
    public List<TutorialTask> tutorialTasks;
    public List<BoostType> boosts;
    public List<Avatar> avatars;
    public List<StatCost> statCosts;
}
