package ata.stingray.app.fragments.profile;

import ata.stingray.widget.ProfileDriverStatsBarView;

/**
 * Interface defining the implementation of a fragment that can provide stat values
 * that can then be used elsewhere.
 * Note: Use the onConsumeStat() and onReturnStat() methods to get notified when the
 *       fragment loses control of the stat.
 */
public interface IStatProvider
{
    /**
     * Returns TRUE if the provider has a stat available that
     * can be consumed via consumeStat().
     *
     * This should be used for UI purposes only! If you want to actually
     * take the stat, then just invoke consumeStat().
     *
     * NOTE!!!! The result of this method can become stale -- always evaluate
     * the result of consumeStat().
     */
    boolean canProvide();

    /**
     * Get the stat off the fragment.
     *
     * Returns TRUE if consume was successful, FALSE otherwise.
     */
    boolean consumeStat(ProfileDriverStatsBarView statsBar);

    /**
     * Return the stat back to the fragment.
     *
     * Returns TRUE if return was successful, FALSE otherwise.
     */
    boolean returnStat(ProfileDriverStatsBarView statsBar);

    /**
     * Notifies the provider they no longer own the stat bar.
     */
    void onConsumeStat(ProfileDriverStatsBarView statsBar);

    /**
     * Notifies the provider they have now actually been given control of the
     * stat bar.
     */
    void onReturnStat(ProfileDriverStatsBarView statsBar);
}
