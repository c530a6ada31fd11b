/*
 * Refreshes i18n ids, then translations, the same pair that ends ScenarioSaveTask.
 */
package app.bridge;

public final class ScheduleRefreshTask implements Runnable
{
    @Override
    public final void run()
    {
        ScenarioManager2.getInstance().syncI18nIds();
        TranslationCache.getInstance().refreshTranslations();
    }
}
