package velrolor.datafetch;

/**
 * Told by IDDataController how a load of its registered data sources went.
 */
public interface IDDataControllerDelegateI {
	void dataLoadComplete();
	void dataLoadFromCacheComplete();
	void dataLoadFailed();
}
