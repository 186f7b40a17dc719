/*
 * Keeps the app's cities index and the user's current city in memory, loading them from JSON files
 * under the app's files directory and refreshing them from a web service. Startup goes through
 * initialize, which gets an index from disk or the network and then restores the city id stored in
 * SpotPreferences; later refreshes run as Runnables queued on a BackgroundRunner. Three locks
 * split the work: the object monitor guards the in-memory index, city, language and timestamps,
 * mDownloadLock serializes downloads, and mReadWriteLock serializes file parsing, commits and
 * deletions. Volatile flags mark downloads in progress so background requests can be skipped, and
 * registered CityListeners hear of index changes, city changes and missing cities.
 */
package com.norvovio.android.spotcycle.cities;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.android.spotcycle.InitResult;
import com.norvovio.android.spotcycle.cities.data.CitiesJSONDataProvider;
import com.norvovio.android.spotcycle.cities.data.CityJSONDataProvider;
import com.norvovio.android.spotcycle.cities.model.CityIndex;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.PerfTimer;
import com.norvovio.core.async.BackgroundRunner;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.cities.model.CityHeader;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.NetworkUtils;
import com.norvovio.core.util.WLGeoUtils;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered as a language listener in the constructor, so a language switch reaches
 * onLanguageChanged; the CityProvider getters read the in-memory state under the object monitor.
 */
public class SpotCitiesManager implements CoreApplication.LanguageChangeListener, CityProvider {

	private static final String TAG = "SpotCitiesManager";
	
	/**
	 * Fallback language whose index is read or downloaded when the localized index is missing,
	 * cannot be fetched, or cannot resolve the user's city.
	 */
	private static final String DEFAULT_LANG = "en";
	
	/**
	 * Name of the SharedPreferences file holding the "ETag_" and "LastModified_" entries, keyed by
	 * the downloaded file's name.
	 */
	private static final String CITIES_PREFS = "cities_prefs";
	
	/**
	 * Subdirectory of the app files directory holding index and city JSON files; initialize
	 * creates it through createDir.
	 */
	private static final String CITIES_DIR = "cities";
	
	private final CoreApplication mApp;
	
	/**
	 * Language code of the index currently held in memory; updateIndex compares against it to
	 * decide whether a freshly downloaded index replaces the in-memory one.
	 */
	private String mCurrentLang = "";
	
	/**
	 * Replaced by setValues only when the new index has at least one header, so an empty result
	 * never wipes a usable index.
	 */
	private CityIndex mIndex;
	
	/**
	 * Set by setCurrentCity only after its header has been found in mIndex and copied onto it.
	 */
	private City mCurrentCity;
	
	/**
	 * Created on first use by getPrefs.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * The last timestamp cities data was updated.
	 */
	private long mLastUpdateTimestamp = -1l;

	/**
	 * Set on a successful index refresh and also from the file timestamp in setValues;
	 * updateCityIndexInBackground measures the refresh delay from it.
	 */
	private volatile long mLastIndexDownloadTimestamp = 0;
	
	/**
	 * Set by updateCity each time a download returns city data.
	 */
	private volatile long mLastCityDownloadTimestamp = 0;
	
	/**
	 * Minimum refresh delay of cities index xml
	 * Current value: 6 hours
	 */
	private static final long CITIES_INDEX_XML_MIN_REFRESH_DELAY = 21600000L;
	
	/**
	 * Minimum refresh delay of city info xml
	 */
	private static final long CITY_INFO_XML_MIN_REFRESH_DELAY = 0;
	
	/**
	 * Both download flags are set only while mDownloadLock is held and cleared in finally blocks;
	 * the background-enqueue methods read them without the lock to skip duplicate work.
	 */
	private volatile boolean mCityDownloading = false;
	
	private volatile boolean mCityIndexDownloading = false;
	
	/**
	 * Pending change found by a refresh that did not apply its data; reloadCities reads and clears
	 * it through getCitiesDataChangeType.
	 */
	private volatile CitiesUpdateDataResult mCitiesDataChangeType;
	
	/**
	 * Held across whole download-parse-commit sequences so only one network update of an index or
	 * a city runs at a time.
	 */
	private final Object mDownloadLock = new Object();
	
	/**
	 * Held around file existence checks, parses, commits and deletions so a reader never parses a
	 * file while a download is committing or deleting it.
	 */
	private final Object mReadWriteLock = new Object();
	
	/**
	 * Copy-on-write, so the notify loops can iterate while other threads add or remove listeners.
	 */
	private final List<CityListener> mListeners = new CopyOnWriteArrayList<CityListener>();
	
	/**
	 * 
	 * @param app
	 */
	public SpotCitiesManager(Application app){
		// The cast throws ClassCastException unless the Application passed in is a
		// SpotApplication.
		mApp = (SpotApplication) app;
		
		// Registration happens before initialize, so a language change can arrive before any index
		// has been loaded.
		mApp.addLanguageListener(this);
	}
	
	public boolean isMultiCity() {
	    return true;
	}
	
	public String getWebServiceUrl() {
		// Reads the field once into a local so the null check and the call use the same index even
		// if another thread replaces it; this read is not synchronized.
		CityIndex index = mIndex;
		return index == null ? null : index.getWebServiceURL();
	}
	
	public String getSupportEmail() {
		CityIndex index = mIndex;
		return index == null ? null : index.getSupportEmail();
	}
	
	/**
	 * Sets the current city, current total cities index, it's timestamp, and
	 * notifies the listeners of the index change
	 * 
	 * @param index
	 * @param currentCity
	 * @param currentLangCode
	 * @param updateTimestamp
	 */
	private void setValuesAndNotify(CityIndex index, City currentCity, String currentLangCode, long updateTimestamp) {
			
			// setValues takes the monitor itself; listeners are called after it returns, outside
			// that lock.
			setValues(index, currentCity, currentLangCode, updateTimestamp);
			
			notifyListenersOfIndexChange();
	}


	/**
	 * @param cityId
	 */
	public City setUserCity(String cityId) throws CityNotFoundException, CoreException{
		// Resolves the city from disk first, downloads it if needed, stores its id and makes it
		// current.
		Logger.logWarning(TAG, "setUserCity IN " + cityId);
		// loadCity returns null both for a missing file and for a parse failure; either case falls
		// back to a download with overwrite set, which can throw CityNotFoundException.
		City city = loadCity(cityId);
		
		if (city == null) {
			city = downloadCity(cityId, true);
		}
		
		// The stored id is written only when it differs from the id of the city just obtained.
		String existingCityId = SpotPreferences.getCityId();
		String newCityId = city.getCityId();
		if (existingCityId == null && newCityId != null || !existingCityId.equals(newCityId)){
		    SpotPreferences.setCityId(cityId);
		}
		
		// The preference is written before this call, and setCurrentCity throws
		// CityNotFoundException when the city is not in the current index.
		setCurrentCity(city);
		
		Logger.logWarning(TAG, "setUserCity OUT");
		return city;
	}

	/**
	 * If any of the parameters are nulls then the internal references to the
	 * related information is not replaced, an exception to this rule is the
	 * updateTimestamp which in case of -1 will be skipped
	 * 
	 * If city list is empty then the previous one is not replaced
	 * 
	 * @param index
	 * @param city
	 * @param langCode
	 * @param updateTimestamp
	 */
	private void setValues(CityIndex index, City city, String langCode, long updateTimestamp) {
		
		// Each argument acts as "leave unchanged" when null (or -1 for the timestamp).
		Logger.logWarning(TAG, "setValues IN, index: " + index + " city: " + city + " lang: " + langCode + " updateTimestamp: " + updateTimestamp);
		
		if (index != null && langCode != null) {
			
			// Sorting runs before the monitor is taken and sorts the index's header list in place,
			// by country then by name, using the app locale; it happens only when a language code
			// is supplied too.
			Collections.sort(index.getHeaders(), new CitiesComparator(CoreUtils.getAppLocale(mApp)));
		}
		
		synchronized (this) {
		
			// An empty header list keeps the previous index, though city, timestamp and language
			// below are still applied.
			if (index != null && !index.getHeaders().isEmpty()) {
				
				mIndex = index;
			}
			
			if (city != null) {
				
				mCurrentCity = city;
			}
			
			// The same timestamp also becomes the last index download time, so the refresh
			// throttle counts from the file's own timestamp.
			if (updateTimestamp != -1) {
				
				mLastUpdateTimestamp = updateTimestamp;
				mLastIndexDownloadTimestamp = updateTimestamp;
			}
			
			if (langCode != null) {
				
				mCurrentLang = langCode;
			}
		
		}
	}

	/**
	 * Causes a reload of the index into memory objects
	 * @return
	 */
	private CityIndex loadLocalizedIndex(){
		Logger.logWarning(TAG, "loadLocalizedIndex IN");
		
		// Any exception is logged and null returned, which initialize and reloadCities treat as
		// "no localized index on disk".
		CityIndex index = null;
		try{
			String localizedLang = CoreUtils.getLanguageCode(mApp);
			CitiesJSONDataProvider provider = createProvider(localizedLang);
			
			index = readDataFromProvider(provider);
			// Updates the in-memory state without notifying listeners.
			setValues(index, null, provider.getHttpLangCode(), provider.getTimestamp());
		}
		catch(Exception ex){
			Logger.logWarning(TAG, "loadLocalizedIndex error", ex);
		}
		
		return index;
	}
	
	/**
	 * @param skipIfLocalizedIsAlsoDefault
	 * @return
	 */
	private CityIndex loadDefaultIndex(
			boolean skipIfLocalizedIsAlsoDefault){
		
		String localizedLangCode = CoreUtils.getLanguageCode(mApp);
		
		Logger.logWarning(TAG, "loadDefaultIndex IN, skipIfLocalizedIsAlsoDefault: " + skipIfLocalizedIsAlsoDefault 
				+ " lang: " + localizedLangCode);

		CityIndex index = null;
		// With the skip flag set and the app language already the default, nothing is read,
		// because the localized read used the same language and therefore the same file.
		if (!skipIfLocalizedIsAlsoDefault || !localizedLangCode.equals(DEFAULT_LANG)) {
			try{
				CitiesJSONDataProvider provider = createProvider(DEFAULT_LANG);
				index = readDataFromProvider(provider);
				setValues(index, null, provider.getHttpLangCode(), provider.getTimestamp());
				
				Logger.logWarning(TAG, "loadDefaultIndex OUT, index: " + index);
			}
			catch(Exception ex){
				Logger.logWarning(TAG, "loadDefaultIndex error", ex);
			}
		}
		return index;
	}
	
	/**
	 * Returns null when the file is absent; parse errors propagate as CoreException.
	 */
	private CityIndex readDataFromProvider(CitiesJSONDataProvider provider) throws CoreException{
		
		CityIndex index = null;
		File file = provider.getFileLocation();
		
		// The existence check and the parse share one lock so a concurrent commit or delete cannot
		// slip between them.
		synchronized (mReadWriteLock) {
			if (file.exists()){
				index = provider.parseIndex(file);
			}
		}
		
		return index;
	}

	
	private CityIndex downloadAndReloadLocalizedIndex(boolean force) throws CoreException{
		String localizedLangCode = CoreUtils.getLanguageCode(mApp);
		
		return downloadAndReloadIndex(localizedLangCode, force);
	}
	
	private CityIndex downloadAndReloadDefaultIndex(boolean force) throws CoreException{
		
		Logger.logWarning(TAG, "downloadAndReloadDefaultIndex IN, force: " + force);
		return downloadAndReloadIndex(DEFAULT_LANG, force);
	}
	
	/**
	 * A non-null result replaces the in-memory index and notifies listeners; a null result from
	 * downloadIndex leaves the state untouched.
	 */
	private CityIndex downloadAndReloadIndex(String langCode, boolean force) throws CoreException{
		
		Logger.logWarning(TAG, "downloadAndReloadIndex IN, force: " + force + " lang: " + langCode);
		
		CityIndex index = null;
		try{
			
			CitiesJSONDataProvider provider = createProvider(langCode);
			
			index = downloadIndex(provider, force);
			if (index != null){
				
				setValuesAndNotify(index, null, langCode, provider.getTimestamp());
			}
			
		}
		catch(Exception ex){
			Logger.logWarning("Error updating default cities index", ex);
			// Every failure, including a CoreException carrying its own code, is replaced here by
			// the generic index download error.
			throw new CoreException(R.string.error_cities_download);
		}
		return index;
	}
	
	/**
	 * @param provider
	 * @param force
	 * @return
	 * @throws CoreException
	 */
	private CityIndex downloadIndex(CitiesJSONDataProvider provider, boolean force) throws CoreException{
		
		Logger.logWarning(TAG, "downloadIndex IN, force: " + force + " lang: " + provider.getHttpLangCode());
		// Java monitors are reentrant, so callers that already hold mDownloadLock, such as
		// updateAllCitiesData through updateIndex, can call this without deadlocking.
		synchronized (mDownloadLock) {
			
			mCityIndexDownloading = true;
			try{
				return doDownloadIndexUnprotected(provider, force);
			}
			finally{
				mCityIndexDownloading = false;
			}
		}
	}
	
	private CityIndex downloadDefaultIndex(
			boolean skipIfLocalizedIsAlsoDefault){
		
		Logger.logWarning(TAG, "downloadDefaultIndex IN, skipIfLocalizedIsAlsoDefault: " + skipIfLocalizedIsAlsoDefault);
		CityIndex index = null;
		// Runs only when the app language is not the default; the downloaded file is committed and
		// its validators saved, but the in-memory index is not changed, and failures are logged
		// and yield null.
		if (!CoreUtils.getLanguageCode(mApp).equals(DEFAULT_LANG)){
			try{
				CitiesJSONDataProvider provider = createProvider(DEFAULT_LANG);
				
				index = downloadIndex(provider, false);
				
			}
			catch(Exception ex){
				Logger.logWarning("Error downloading default cities index", ex);
			}
		}
		return index;
	}
	
	/**
	 * Callers must already hold mDownloadLock; a null file from the provider means nothing new, so
	 * no parse or metadata save happens.
	 */
	private CityIndex doDownloadIndexUnprotected(CitiesJSONDataProvider provider, boolean force) throws CoreException {
		File file = provider.download(force);
		
		CityIndex index = null;
		
		if (file != null){
			
			index = parseCitiesAndCommitData(provider, file);
			
			// Validators are saved only after the parse and commit succeeded, so stored ETag and
			// Last-Modified values always belong to a committed file.
			saveMetaData(provider.getFileLocation().getName(), provider.getEtag(), provider.getLastModified());
		}
		
		return index;
	}
	
	/**
	 * @param lang
	 * @return
	 */
	private CitiesJSONDataProvider createProvider(String lang) {
		
		// Reads the same "ETag_" and "LastModified_" keys that saveMetaData writes; before any
		// download they are null.
		String wsBaseUrl = mApp.getString(R.string.cities_ws_base_url);
		CitiesJSONDataProvider provider = new CitiesJSONDataProvider(
					getDir(), wsBaseUrl, lang);
		
		// set validation headers to help reduce the traffic
		String fileName = provider.getFileLocation().getName();
		SharedPreferences prefs = getPrefs();
		provider.setValidationHeaders(prefs.getString("ETag_" + fileName, null), 
				prefs.getString("LastModified_" + fileName, null));
		
		return provider;
		
	}
	
	private CityJSONDataProvider getCityProvider(String cityId) {

		String wsBaseUrl = mApp.getString(R.string.cities_ws_base_url);
		// Built the same way as createProvider, but for one city's file, with validators keyed by
		// that file's name.
		CityJSONDataProvider provider = new CityJSONDataProvider(
					getDir(), cityId, wsBaseUrl);
		
		SharedPreferences prefs = getPrefs();
		
		// set validation headers to help reduce the traffic
		String fileName = provider.getFileLocation().getName();
		provider.setValidationHeaders(prefs.getString("ETag_" + fileName, null), 
				prefs.getString("LastModified_" + fileName, null));
		
		
		return provider;
		
	}
	
	/**
	 * Downloads a city while holding the download lock
	 * 
	 * @param cityId
	 * @param overwrite
	 * @return
	 * @throws CityNotFoundException
	 * @throws CoreException
	 */
	private City downloadCity(String cityId, boolean overwrite) 
		throws CityNotFoundException, CoreException{
		
		// The provider is built outside the lock; only the download, parse and commit run under
		// mDownloadLock.
		CityJSONDataProvider provider = getCityProvider(cityId);

		synchronized (mDownloadLock) {
			mCityDownloading = true;
			
			City city = null;
			try {
				
				File file = provider.download(overwrite);
				
				if (file != null) {
					
					city = parseCityAndCommitData(provider, file);
					
					saveMetaData(provider.getFileLocation().getName(), provider.getEtag(), provider.getLastModified());
					
				}
			}
			catch(Exception ex) {
				Logger.logWarning("Failed to download city file for cityId: " + cityId, ex);
				
				// The download is rolled back before its status is inspected; a not-found status
				// becomes CityNotFoundException, a CoreException is rethrown unchanged, and
				// anything else becomes the generic city download error.
				provider.rollback();
				
				if (provider.isNotFound()) {
					throw new CityNotFoundException(R.string.error_city_not_found);
				}
				
				if (ex instanceof CoreException) {
					throw (CoreException)ex;
				}
				
				throw new CoreException(R.string.error_city_download);
			}
			finally {
				mCityDownloading = false;
			}

			// Null when the provider returned no file, in which case nothing was parsed or saved.
			return city;
		}
	}
	
	/**
	 * Removes the city's file under the read-write lock, then clears the stored city id and that
	 * city's favourites.
	 */
	private void deleteCity(File cityFile, String cityId) {
		
		synchronized (mReadWriteLock) {
			if (cityFile.exists()) {
				cityFile.delete();
			}
			
		}
		
		SpotPreferences.setCityId((String) null);
		
		SpotPreferences.clearFavoritesPrefs(cityId);
		
	}
	
	private boolean fillCityHeaderFromIndex(CityIndex index, City city){
		
		// Linear scan by id; on a match the header is set on the city, and false tells
		// setCurrentCity to reject it.
		CityHeader header = getCityHeader(index, city.getCityId());

		if (header != null){
			city.setHeader(header);
			return true;
		}
		
		return false;
	}
	
	private CityHeader getCityHeader(CityIndex index, String cityId){
		
		// A null id matches no header and yields null.
		if (cityId != null){
			
			for(CityHeader header : index.getHeaders()) {
				if (header.getId().equals(cityId)){
					return header;
				}
			}
			
		}
		return null;
	}

	/**
	 * Disk only, no network; a missing file or any parse failure gives null, and only the id and
	 * path are logged.
	 */
	public City loadCity(String cityId){
		
		CityJSONDataProvider provider = getCityProvider(cityId);
		City city = null;
		File file = null;
		try{
			file = provider.getFileLocation();
			synchronized (mReadWriteLock) {
				if (file.exists()){
					city = provider.parseCity(file);
				}
			}
		}
		catch(Exception ex){
			Logger.logWarning("Failed to parse city " + cityId + " from file: " + file);
		}
		return city;
	}
	
	/**
	 * Parse and commit happen under one lock; a CoreException rolls the provider back before it is
	 * rethrown.
	 */
	private CityIndex parseCitiesAndCommitData(CitiesJSONDataProvider provider, File file) throws CoreException{
		
		try{
			synchronized (mReadWriteLock) {
				CityIndex index = provider.parseIndex(file);

				provider.commit();
				
				return index;
			}
		}
		catch(CoreException ex){
			provider.rollback();
			throw ex;
		}
	}
	
	/**
	 * The city is parsed outside the read-write lock and only the commit is done inside it.
	 */
	private City parseCityAndCommitData(CityJSONDataProvider provider, File file) throws CoreException{
		
		try{
			City city = provider.parseCity(file);
			synchronized (mReadWriteLock) {
				provider.commit();
			}
			return city;
		}
		catch(CoreException ex){
			Logger.logInfo(TAG, "Error parsing city file: " + file, ex);
			
			provider.rollback();
			throw ex;
		}
		
	}
	
	private void saveMetaData(String fileName, String eTag, String lastModified) {
		
		SharedPreferences.Editor prefs = getPrefs().edit();

		prefs.putString("LastModified_" + fileName, lastModified);
		prefs.putString("ETag_" + fileName, eTag);
		
		// commit writes synchronously, so the validators are on disk before the download lock is
		// released.
		prefs.commit();
	}
	
	
	/**
	 * The synchronized getters read under the same monitor that setValues and setCurrentCity write
	 * under.
	 */
	@Override
	public synchronized String getCurrentCityId(){
		
		return mCurrentCity != null ? mCurrentCity.getCityId() : null;
	}
	
	@Override
	public synchronized City getCurrentCity(){
		
		return mCurrentCity;
	}
	
	@Override
	public synchronized String getCurrentScheme() {
		
		CityHeader header = mCurrentCity != null ? mCurrentCity.getHeader() : null;
		return header != null ? header.getScheme() : null;
	}
	
	/**
	 * @return
	 */
	public synchronized long getLastUpdateTime(){
		
		return mLastUpdateTimestamp;
	}
	
	public List<CityHeader> getCityList(){
		
		synchronized (this) {
			// Returns an empty list when no index has been loaded yet.
			return mIndex != null ? mIndex.getHeaders() : Collections.emptyList(); 
		}
	}
	
	/**
	 * Groups headers by country in first-seen order; since setValues sorts by country then name,
	 * headers [(DE, Berlin), (DE, Munich), (FR, Paris)] give {DE: [Berlin, Munich], FR: [Paris]}.
	 */
	public LinkedHashMap<String, List<CityHeader>> createCountryList(){
		
		LinkedHashMap<String, List<CityHeader>> map = new LinkedHashMap<String, List<CityHeader>>();
	
		
		CityIndex index;
		
		synchronized (this) {
			
			index = mIndex;
		
		}
		
		// mIndex must already be set here; a null index makes this loop throw.
		for(CityHeader header : index.getHeaders()){
			
			String country = header.getCountry();
			if (!map.containsKey(country)){
				
				map.put(country, new ArrayList<CityHeader>());
			}
			
			map.get(country).add(header);
		}
		
		return map;
	}
	
	@Override
	public void checkIfCityDataNeedsUpdating() {
		
		// The forced index refresh ignores the time throttle; the city refresh is queued as a
		// separate job on the same runner.
		updateCityIndexInBackground(true);
		updateCityInBackground();
		
	}

	private void updateAllCitiesDataInBackground() {
		
		// A combined refresh is skipped only when both the index and the city downloads are
		// flagged as running.
		if (mCityDownloading && mCityIndexDownloading){
		    Logger.logWarning(TAG, "updateAllCitiesDataInBackground not performing update due to already ongoing update");
		    return;
		}
		
		BackgroundRunner.getInstance(1).enqueue(new CitiesDownload());
	}
	
	/**
	 * Unforced calls go through only after the refresh delay; with the last refresh 2 hours ago
	 * nothing is queued, with 7 hours ago a download is queued.
	 */
	public void updateCityIndexInBackground(boolean force) {
		
	    if (mCityIndexDownloading) {
	        Logger.logWarning(TAG, "updateCityIndexInBackground not performing update due to already ongoing update");
        }
	    else if (force || System.currentTimeMillis() - mLastIndexDownloadTimestamp > CITIES_INDEX_XML_MIN_REFRESH_DELAY) {
            
            BackgroundRunner.getInstance(1).enqueue(new CityIndexDownload());
        }
	}
	
	public void updateCityInBackground() {
	    // No time throttle applies; the only check is the in-progress flag.
	    if (mCityDownloading) {
	        Logger.logWarning(TAG, "updateCityInBackground not performing update due to already ongoing update");
	    }
	    else {
            
            BackgroundRunner.getInstance(1).enqueue(new CityDownload());
        }
	}
	
	private void updateAllCitiesData(boolean force, boolean applyNewDataIfAny) throws CityNotFoundException, CoreException{
		
		// Network availability is checked before taking the lock, so offline calls fail fast with
		// the no-network error.
		if (!NetworkUtils.isNetworkConnected(mApp)) {
	        
	        throw new CoreException(R.string.error_cities_download_no_network);
	    }
		
		Exception cityIndexException = null;
		Exception cityException = null;
		
		synchronized (mDownloadLock) {
			
			mCityDownloading = true;
			mCityIndexDownloading = true;
		    try{
		    	// The index is refreshed before the city so setCurrentCity resolves the city's
		    	// header against the newest index; errors are collected so the city update still
		    	// runs after an index failure.
		    	cityIndexException = updateCityIndex(force, applyNewDataIfAny);
		    	cityException = updateCity(force, applyNewDataIfAny);
		    }
		    finally{
		    	
		    	mCityDownloading = false;
				mCityIndexDownloading = false;
		    }
		}
		
		// the city failure takes precedence over the index failure
		Exception exceptionToThrow = cityException != null ? cityException : cityIndexException;
		if (exceptionToThrow!= null) {
			if (exceptionToThrow instanceof CityNotFoundException){
				throw (CityNotFoundException) exceptionToThrow;
			}
			
			if (exceptionToThrow instanceof CoreException) {
				throw (CoreException) exceptionToThrow;
			}
			
			// Exceptions that are not CoreExceptions are reported as the generic index download
			// error.
			throw new CoreException(R.string.error_cities_download);
		}
		
	}
	
	private Exception updateCityIndex(boolean force, boolean applyNewDataIfAny){
		
		Exception exc = null;
		
		try{
			// The first call passes true for useDefaultLang, so it refreshes the default-language
			// index; the second refreshes the app-language index unless the in-memory index is
			// already in the default language.
			updateIndex(true, force, applyNewDataIfAny);
		}
		catch(Exception ex){
			Logger.logWarning("Failed to update localized cities index", ex);
			exc = ex;
		}
		

		if (!mCurrentLang.equals(DEFAULT_LANG)) {
			try{
				updateIndex(false, force, applyNewDataIfAny);
			}
			catch(Exception ex){
				Logger.logWarning("Failed to update default cities index", ex);
				
				// Only the first failure is kept and returned.
				if (exc == null) {
					exc = ex;
				}
			}
		}
		
		// The throttle timestamp advances only when every attempted refresh succeeded.
		if (exc == null) {
			mLastIndexDownloadTimestamp = System.currentTimeMillis();
		}
		
		return exc;
	}
	
	private void updateCityIndex() throws CityNotFoundException, CoreException{
		
		if (!NetworkUtils.isNetworkConnected(mApp)) {
			
			throw new CoreException(R.string.error_cities_download_no_network);
		}
		
		Exception exc = null;
		synchronized (mDownloadLock) {
			
			mCityIndexDownloading = true;
			try{
				// Background variant: not forced, and new data is applied if it matches the
				// in-memory language.
				exc = updateCityIndex(false, true);
			}
			finally{
				mCityIndexDownloading = false;
			}
		}
		
		if (exc instanceof CityNotFoundException){
			throw (CityNotFoundException) exc;
		}
		
		if (exc instanceof CoreException){
			throw (CoreException) exc;
		}
		
		if (exc != null) {
			throw new CoreException(R.string.error_cities_download);
		}
		
		mLastIndexDownloadTimestamp = System.currentTimeMillis();
	}

	private Exception updateCity(boolean force, boolean applyNewDataIfAny){
		
		Exception exc = null;
		City city = null;
		// With no stored id, listeners are told of a missing city with a null id and nothing is
		// downloaded.
		String existingCityId = SpotPreferences.getCityId();
		if (existingCityId != null) {
			try{
				
				city = downloadCity(existingCityId, force);
				
				if (city != null) {
					
					if (applyNewDataIfAny) {

						// setCurrentCity can throw CityNotFoundException when the city is absent
						// from the current index, which lands in the catch below like a not-found
						// download.
						setCurrentCity(city);
					}
					else {
						
						
						// When data is not applied, the downloaded city is compared with the
						// in-memory one and any difference is recorded for reloadCities.
						City userCityLatest = getCurrentCity();
						if (userCityLatest == null || userCityLatest.compareTo(city) != 0){
							setCitiesDataChanged(CitiesUpdateDataResult.USER_CITY_DATA_CHANGED);
						}
					}
					
					mLastCityDownloadTimestamp = System.currentTimeMillis();
				}
			}
			catch(CityNotFoundException ex){
				
				// The in-memory city is cleared in both branches below.
				mCurrentCity = null;
				
				// When applying, the local file, stored id and favourites are removed now and the
				// exception is returned; otherwise only USER_CITY_REMOVED is recorded and
				// reloadCities performs the removal later.
				if (applyNewDataIfAny){
				
					exc = ex;
					
					deleteCity(CityJSONDataProvider.getFileLocation(getDir(), existingCityId), existingCityId);
				}
				else {
					
					setCitiesDataChanged(CitiesUpdateDataResult.USER_CITY_REMOVED);
				}
				
				// Listeners hear about the missing city in either branch.
				notifyListenersOfCityNotFound(existingCityId);
			}
			catch(Exception ex){
				exc = ex;
				Logger.logWarning("Failed to update city data, cityId: " + existingCityId, exc);
			}
		}
		else {
			notifyListenersOfCityNotFound(null);
		}
		
		return exc;
	}
	
	private void updateCity() throws CityNotFoundException, CoreException{
		
		if (!NetworkUtils.isNetworkConnected(mApp)) {
	        
	        throw new CoreException(R.string.error_cities_download_no_network);
	    }
		
		Exception exc = null;
		
		synchronized (mDownloadLock) {
			
			mCityDownloading = true;
			try{
				// Background variant: not forced, and the downloaded city becomes current.
				exc = updateCity(false, true);
			}
			finally{
				
				mCityDownloading = false;
			}
		}
		
		if (exc instanceof CityNotFoundException){
			throw (CityNotFoundException) exc;
		}
		
		if (exc instanceof CoreException) {
			throw (CoreException) exc;
		}
		
		if (exc != null) {
			throw new CoreException(R.string.error_cities_download);
		}
	}
	
	private void updateIndex(boolean useDefaultLang, boolean force, boolean applyNewDataIfAny) throws CoreException {
		
		// With useDefaultLang false the app's current language is used.
		String lang = useDefaultLang ? DEFAULT_LANG : CoreUtils.getLanguageCode(mApp);
		
		CitiesJSONDataProvider provider = createProvider(lang);
		CityIndex index = downloadIndex(provider, force);
		
		if (index == null) {
			provider.touch();
		}
		
		// Only an index in the same language as the in-memory one replaces it; with mCurrentLang
		// "fr", a fresh "en" download only updates disk while a fresh "fr" download replaces the
		// index and notifies.
		if (applyNewDataIfAny && index != null && mCurrentLang.equals(lang)) {
				
			setValuesAndNotify(index, null, lang, provider.getTimestamp());
		}
		
	}
	
	private void setCitiesDataChanged(CitiesUpdateDataResult citiesDataChangeType){
		
		mCitiesDataChangeType = citiesDataChangeType;
	}
	
	
	public boolean hasCitiesDataChanged() {
		return mCitiesDataChangeType != null;
	}
	
	/**
	 * Returns the pending change and clears it, so each recorded change is acted on once.
	 */
	private CitiesUpdateDataResult getCitiesDataChangeType() {
		
		CitiesUpdateDataResult result = mCitiesDataChangeType;
		mCitiesDataChangeType = null;
		return result;
	}
	
	public void clearCitiesDataChangeType() {
		mCitiesDataChangeType = null;
	}
	
	@Override
	public void onLanguageChanged(Resources res) {

		// Called on the thread that changed the language, so the disk and network work is handed
		// to the background runner; nothing is queued when the language already matches the
		// in-memory index.
		final String newLangCode = CoreUtils.getLanguageCode(mApp);
		
		if (!isNewLangSameAsCurrent(newLangCode)) {
			
			BackgroundRunner.getInstance(1).enqueue(new LanguageChangeHandler(newLangCode));
		}
		
	}

	/**
	 * MUST NOT BE called from UI thread as it may perform an IO operation!
	 * 
	 */
	private class LanguageChangeHandler implements Runnable {
	
		private final String newLang;	
		
		LanguageChangeHandler(String newLang) {
		
			this.newLang = newLang;
		}
		
		@Override
		public void run() {
			
			// The download lock and both flags are held for the whole switch, so background
			// refreshes are skipped or wait meanwhile.
			synchronized (mDownloadLock) {
				
				mCityDownloading = true;
				mCityIndexDownloading = true;
				try{
					
                    if (!doLangChange(createProvider(newLang), true)) {
                        
                        if (!isNewLangDefault(newLang)) {
                            // the new language's index could not be applied,
                            // fall back to the default language index
                            doLangChange(createProvider(DEFAULT_LANG), false);
                        }
                    }
				}
				catch(Exception ex){
					Logger.logWarning("Failed to switch city indexes", ex);
				}
				finally{
					
					mCityDownloading = false;
					mCityIndexDownloading = false;
				}
			}
		}
	}
	
	/**
	 * The disk copy is applied first so the switch can take effect without the network, then a
	 * forced download is applied on top; returns true if either was accepted.
	 */
	private boolean doLangChange(CitiesJSONDataProvider provider, boolean forceUpdate) {

	    CityIndex index = readIndexFromDisk(provider);
	    
        boolean indexChange = applyIndexChangeIfCurrentCityIsResolvable(index, provider, forceUpdate);
        
        index = downloadIndex(provider);

        return applyIndexChangeIfCurrentCityIsResolvable(index, provider, forceUpdate) || indexChange;
	}
	
	/**
	 * Forced download that logs failures and returns null; callers must hold mDownloadLock.
	 */
	private CityIndex downloadIndex(CitiesJSONDataProvider provider) {
	    
	    CityIndex index = null;
	    try{
        
            index = doDownloadIndexUnprotected(provider, true);
        
        }
        catch(Exception ex){
            
            Logger.logWarning("Failed to get index", ex);
        }
	    
	    return index;
	}
	
	private boolean applyIndexChangeIfCurrentCityIsResolvable(CityIndex index, CitiesJSONDataProvider provider, boolean forceUpdate) {
	    // A null or empty index is never applied.
	    if (index != null && !index.getHeaders().isEmpty()) {
            
            boolean invokeChange = false;
            
            City currentCity = getCurrentCity();
            
            if (currentCity == null) {
                
                invokeChange = true;
            }
            
            // An index that lacks the current city's id is rejected, so switching language never
            // drops the user's city.
            if (currentCity != null && doesIndexContainCurrentUserCity(index)){
                
                invokeChange = true;
            }
            
            if (invokeChange){
                
                setValues(provider, index, forceUpdate);
                return true;
            }
        }
	    
	    return false;
	}
	
	private boolean doesIndexContainCurrentUserCity(CityIndex index) {
        
        // Only called once the current city is known to be non-null.
        City currentCity = getCurrentCity();
        String currentCityId = currentCity.getCityId();
        
        for(CityHeader header : index.getHeaders()) {
            
            if (header.getId().equals(currentCityId)){
                
                return true;
            }
        }
        
        return false;
	}

	private void setValues(CitiesJSONDataProvider provider, CityIndex index, boolean forceUpdate) {
	    
	    synchronized (this) {
            
            // Under the monitor the current city gets its header from the new index, so city and
            // index stay in the same language.
            City currentCity = mCurrentCity;
            if (currentCity != null){
                
                if (!fillCityHeaderFromIndex(index, currentCity)){
                    // Throws if the header is missing, which the check in
                    // applyIndexChangeIfCurrentCityIsResolvable is meant to rule out.
                    throw new RuntimeException("Bug, cityHeader was supposed to be resolvable in the new index but was not found!!!");
                }
            }
            
            setValues(index, currentCity, provider.getHttpLangCode(), provider.getTimestamp());
        }
	    
	    // Listeners are notified after the monitor is released.
	    notifyListenersOfIndexChange();
	    
	}
	
	private void setCurrentCity(City city) throws CityNotFoundException {
		
		Logger.logWarning(TAG, "setCurrentCity IN, city: " + city);
		
		synchronized (this) {

			boolean cityExists = false;
			
			// With no index loaded, any city is rejected.
			if (mIndex != null) {
				cityExists = fillCityHeaderFromIndex(mIndex, city);
			}
			
			if (!cityExists) {

				// The exception carries the city download error code.
				throw new CityNotFoundException(R.string.error_city_download);
			}
			
			mCurrentCity = city;
			
		}
		
		// Notification runs outside the monitor on the calling thread.
		notifyListenersOfCityChange(city);
	}

	/**
	 * This method is for reading index from disk only, it does not perform any
	 * network activity
	 * 
	 * @param provider
	 * @return
	 */
	private CityIndex readIndexFromDisk(CitiesJSONDataProvider provider) {
	    
	    CityIndex index = null;
        try{
            
            index = getDataFromProvider(provider);
        }
        catch(Exception ex){
            
            Logger.logWarning("Failed to get index", ex);
        }
        
        return index;
	}
	
	private CityIndex getDataFromProvider(CitiesJSONDataProvider provider) throws CoreException {
		File file = provider.getFileLocation();
		// Same as readDataFromProvider: the existence check and parse share the read-write lock,
		// and a missing file gives null.
		synchronized (mReadWriteLock) {
			CityIndex index = null;
			if (file.exists()){
				index = provider.parseIndex(file);
			}
			
			return index;
		}
	}
	
	private boolean isNewLangDefault(String newLangCode){
		
		return DEFAULT_LANG.equals(newLangCode);
	}
	
	/**
	 * @param newLangCode
	 * @return
	 */
	private synchronized boolean isNewLangSameAsCurrent(String newLangCode){
		
		// True only after an index for exactly this code has been set by setValues.
		return mCurrentLang != null && mCurrentLang.equals(newLangCode);
	}
	
	@Override
	public void addListener(CityListener listener) {
		
		mListeners.add(listener);
	}
	
	@Override
	public void removeListener(CityListener listener) {
		
		mListeners.remove(listener);
	}
	

	private void notifyListenersOfCityNotFound(String cityId) {
		
		// Listeners run on whichever thread performs the update, often the background runner.
		Logger.logWarning(TAG, "notifyListenersOfCityNotFound IN, city: " + cityId);
		
		for (CityListener listener : mListeners) {
			
			Logger.logWarning(TAG, "notifyListenersOfCityNotFound notifying: " + listener);
			listener.onCityNotFound(cityId);
		}
	}
	
	private void notifyListenersOfCityChange(City newCity) {
		
		Logger.logWarning(TAG, "notifyListenersOfCityChange IN, city: " + newCity.getCityId());
		for (CityListener listener : mListeners) {

			Logger.logWarning(TAG, "notifyListenersOfCityChange notifying: " + listener);
			listener.onCityChanged(newCity);
		}
	}
	
	private void notifyListenersOfIndexChange() {
		
		Logger.logWarning(TAG, "notifyListenersOfIndexChange IN");
		for (CityListener listener : mListeners) {
			
			listener.onCitiesIndexChanged();
		}
	}
	
	private File getDir() {

		// Builds the path only; createDir creates it.
		return new File(mApp.getFilesDir(), CITIES_DIR);
	}
	
	private File createDir(){
		
		File dir = getDir();
		// Throws RuntimeException when the directory is missing and cannot be created.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new RuntimeException("Failed to create directory: " + dir.getAbsolutePath());
		}
		
		return dir;
	}
	
	private SharedPreferences getPrefs() {
		
		// The lookup runs outside the monitor; two racing threads may both fetch it, and both
		// store a handle to the same named file.
		synchronized (this) {
			if (mPrefs != null) {
				return mPrefs;
			}
		}
		
		SharedPreferences prefs = mApp.getSharedPreferences(CITIES_PREFS, Application.MODE_PRIVATE);
		
		synchronized (this) {
		
			mPrefs = prefs;
			return prefs;
		}
	}
	
	private synchronized boolean isUsingLocalizedIndex(){
		
		// True only when an index is held and its language matches the app's current language.
		return mIndex != null && mCurrentLang != null && mCurrentLang.equals(CoreUtils.getLanguageCode(mApp));
	}
	
	/**
	 * Loads the cities index and the user's city at startup and reports
	 * the outcome through initResult
	 * 
	 * @param task
	 * @param initResult
	 */
	public void initialize(SpotApplication.AsyncInitTask task, InitResult initResult) {
		
		PerfTimer.start(TAG);
		Logger.logWarning(TAG, "initialize IN start time " + System.currentTimeMillis());
		
		
		// The cities directory must exist before any provider reads or downloads into it.
		createDir();
		
		boolean usingLocalizedIndex = isUsingLocalizedIndex();
		
		Logger.logWarning(TAG, "initialize isUsingLocalizedIndex: " + usingLocalizedIndex);

		// Short-circuits in order: an in-memory localized index skips loading, a disk copy skips
		// the network, and otherwise the update-or-fallback runs; if that fails too, initResult
		// already carries the error.
		if (!usingLocalizedIndex && loadLocalizedIndex() == null
				&& !updateLocalizedIndexOrFallbackOnDefault(initResult)) {
				
			Logger.logWarning(TAG, "initialize error, no localized index, default index ... fallback failed");
			PerfTimer.logTook(TAG, "SpotCitiesManager initialize, end time " + System.currentTimeMillis());
			return;
		}
		
		String cityId = SpotPreferences.getCityId();
		// With no stored city the user must choose one, but a background refresh is still queued.
		if (cityId == null) {
			initResult.markCitySelectionLost();
			Logger.logWarning(TAG, "initialize, NO CITY SELECTED, end time " + System.currentTimeMillis());
			PerfTimer.logTook(TAG, "SpotCitiesManager initialize, end time " + System.currentTimeMillis());
			
			updateAllCitiesDataInBackground();
			
			return;
		}
		
		// Disk first; otherwise a forced download whose city must also be in the index.
		City city = loadCity(cityId);
		
		if (city == null) {
			
			Logger.logWarning(TAG, "initialize, could not load " + cityId);
			
			try{
				setCurrentCity(downloadCity(cityId, true));
				
			}
			catch(CityNotFoundException ex) {
				// Not found either on the server or in the index: the city's local data is removed
				// and the user is sent back to city selection.
				Logger.logWarning(TAG, "initialize caught CityNotException, removing properties related to previously selected city");
				// Let the user choose a city by marking the selected city as null
				deleteCity(CityJSONDataProvider.getFileLocation(getDir(), cityId), cityId);
				
				initResult.markUserCityRemoved();
				initResult.markCitySelectionLost();

				PerfTimer.logTook(TAG, "SpotCitiesManager initialize, end time " + System.currentTimeMillis());
				return;
			}
			catch(Exception ex){
				Logger.logWarning("Failed to set the city at startup", ex);
				// Any other failure, such as a download error, is fatal for startup.
				initResult.markFatalError();
				
				PerfTimer.logTook(TAG, "SpotCitiesManager initialize, end time " + System.currentTimeMillis());
				return;
			}
		}
		else {
			try{
				// A city on disk can still be rejected when the loaded index no longer lists it.
				setCurrentCity(city);
			}
			catch(CityNotFoundException ex){
				
				Logger.logWarning(TAG, "initialize caught CityNotException, removing properties related to previously selected city");
				
				// Let the user choose a city by marking the selected city as null.
				deleteCity(CityJSONDataProvider.getFileLocation(getDir(), cityId), cityId);
				
				initResult.markUserCityRemoved();
				initResult.markCitySelectionLost();
				
				PerfTimer.logTook(TAG, "SpotCitiesManager initialize, end time " + System.currentTimeMillis());
				return;
			}
			catch(Exception ex){
				try{
					// A synchronous forced refresh of index and city is attempted and its own
					// failures ignored; startup is still marked fatal.
					updateAllCitiesData(true, true);
				}
				catch(Exception innerEx){}
				
				Logger.logWarning("Failed to set the city at startup", ex);
				initResult.markFatalError();
				
				Logger.logWarning(TAG, "initialize OUT");
				PerfTimer.logTook(TAG, "SpotCitiesManager initialize, end time " + System.currentTimeMillis());
				return;
			}
		}
		
		// A successful start schedules a combined refresh so disk data is brought up to date
		// without blocking startup.
		updateAllCitiesDataInBackground();
		
		PerfTimer.logTook(TAG, "SpotCitiesManager initialize, end time " + System.currentTimeMillis());
		Logger.logWarning(TAG, "initialize OUT, end time " + System.currentTimeMillis());
	}
	
	
	/**
	 * Reloads the cities index from disk (downloading the localized one if
	 * none is available) and restores the user's city
	 * 
	 * @param task
	 * @param initResult
	 */
	public void reloadCities(SpotApplication.AsyncInitTask task, InitResult initResult) {
		
		Logger.logWarning(TAG, "reloadCities IN");
		
		// Tries the localized index on disk, then the default on disk, then a forced localized
		// download; only the download's failure is reported, through initResult.
		if (loadLocalizedIndex() == null &&
			loadDefaultIndex(false) == null) {
			
			try{
				
				downloadAndReloadLocalizedIndex(true);
			}
			catch(CoreException ex){
				Logger.logWarning("reloadCities ", ex);
				
				initResult.setNoCitiesAvailableError(ex.getErrorCode());
				return;
			}
		}
		
		String cityId = SpotPreferences.getCityId();

		Logger.logWarning(TAG, "reloadCities cityId: " + cityId);
		
		if (cityId == null) {
			
			initResult.markCitySelectionLost();
			// don't care about a change, the user still goes onto the city select
			clearCitiesDataChangeType();
		}
		else {
			
			// Consumes the pending change; a USER_CITY_REMOVED recorded by a non-applying
			// updateCity leads to removing the city's data here.
			if (getCitiesDataChangeType() == CitiesUpdateDataResult.USER_CITY_REMOVED){
				
				synchronized (this) {
					
					mCurrentCity = null;
				}
				
				// Let the user choose a city by marking the selected city as null.
				deleteCity(CityJSONDataProvider.getFileLocation(getDir(), cityId), cityId);
				
				initResult.markUserCityRemoved();
				initResult.markCitySelectionLost();
				
			}
			else {
				
				City city = null;
				// Success returns early; a missing file or a city absent from the index falls
				// through to selection lost.
				if ( (city = loadCity(cityId)) != null) {
					
					try{
						setCurrentCity(city);
						return;
					} 
					catch(CityNotFoundException ex){
						Logger.logWarning("Failed to set the city on reload", ex);
					}
				}
				
				// fall-through scenarios
				
				// can't set current city
				initResult.markCitySelectionLost();
				
				Logger.logWarning(TAG, "reloadCities OUT, no city selected (not good)");
			}
		}
		
	}
	
	/**
	 * Try to update the localized index, and if that fails fall back on
	 * the default index; reports the error through initResult when both fail
	 * 
	 * @param initResult
	 * @return
	 */
	private boolean updateLocalizedIndexOrFallbackOnDefault(InitResult initResult) {
		
		Logger.logWarning(TAG, "updateLocalizedIndexOrFallbackOnDefault IN ");
		
		// Tries in order: a forced localized download with a best-effort default download, the
		// default index on disk, then a forced default download.
		boolean networkAvailable = NetworkUtils.isNetworkConnected(mApp);
		
		int errorCode = 0;
		
		if (networkAvailable) {
			try {
				
				downloadAndReloadLocalizedIndex(true);
				Logger.logWarning(TAG, "Successfully downloaded localized index");
				
				// Also try to download the default index, a failure here is ignored
				downloadDefaultIndex(true);
				
				Logger.logWarning(TAG, "updateLocalizedIndexOrFallbackOnDefault OUT, true");
				
				return true;
			} catch (CoreException ex) {
				Logger.logWarning(TAG, "Could not donwload & reload localized index", ex);
				// The first failure's code is kept in preference to later ones.
				errorCode = ex.getErrorCode();
			}
		}
		
		Logger.logWarning(TAG, "Network is not available and no localized cities data is present on device");
		// The skip flag avoids re-reading when the localized language is already the default.
		if (loadDefaultIndex(true) != null) {

			
			Logger.logWarning(TAG, "Network is not available and no localized cities data is present on device but default index exists... falling back to existing default index");
			
			return true;
		}
		
		try {
			
			downloadAndReloadDefaultIndex(true);
			Logger.logWarning(TAG, "updateLocalizedIndexOrFallbackOnDefault OUT, true");
			return true;
		} catch (CoreException ex) {
			
			Logger.logWarning(TAG, "Could not donwload & reload localized index", ex);
			
			// When no earlier code exists the choice comes from network state; offline with no
			// files, the first step is skipped, the disk read gives null, the download throws, and
			// the no-network error is reported.
			if (errorCode == 0) {
				
				errorCode = networkAvailable ? R.string.error_cities_download : R.string.error_cities_download_no_network;
			}
			
			initResult.setNoCitiesAvailableError(errorCode);
			
			Logger.logWarning(TAG, "updateLocalizedIndexOrFallbackOnDefault OUT, false");
			
			return false;
		}
		
	}
	
	/**
	 * Returns the header whose distance is smallest and strictly below
	 * currentDistanceToClosestCity, or null.
	 */
	public CityHeader findClosestCity(WLGeoUtils geoUtils, int currentDistanceToClosestCity) {

		CityHeader currentCity = null;
		
		// Find the closest city of all the cities
		float radius = currentDistanceToClosestCity + 1;
		for (CityHeader city : getCityList()) {
			float distance = geoUtils.distanceTo(city);
			if (distance < currentDistanceToClosestCity && distance < radius) {
				currentCity = city;
				radius = distance;
			}
		}
		
		return currentCity;
	}

	/**
	 * Orders headers by country, then by city name, using locale-aware collation.
	 */
	private static class CitiesComparator implements Comparator<CityHeader> {

		
		private final Collator mCol;
		
		
		public CitiesComparator(Locale locale) {
			
			// A new Collator is obtained for each comparator, and setValues creates a comparator
			// for every sort.
			mCol = Collator.getInstance(locale);
		}
		
		@Override
		public int compare(CityHeader left, CityHeader right) {
			
			int result = mCol.compare(left.getCountry(), right.getCountry());

			return result == 0 ? mCol.compare(left.getName(), right.getName()) : result;
		}
	}

	/**
	 * Unforced combined refresh that applies new data; failures are logged because run cannot
	 * throw.
	 */
	private class CitiesDownload implements Runnable {
	
		@Override
		public void run() {
			try {
				updateAllCitiesData(false, true);
			}
			catch(Exception ex) {
				Logger.logWarning("Failed to update cities data", ex);
			}
		}
	}
	
	/**
	 * Throttle-free index refresh whose failures are only logged.
	 */
	private class CityIndexDownload implements Runnable {
		
		@Override
		public void run() {
			try {
				updateCityIndex();
			}
			catch(Exception ex) {
				Logger.logWarning("Failed to update city index data", ex);
			}
		}
	}
	
	/**
	 * City refresh whose failures, including a not-found city, are only logged after updateCity
	 * has already notified listeners.
	 */
	private class CityDownload implements Runnable {
		
		@Override
		public void run() {
			try {
				updateCity();
			}
			catch(Exception ex) {
				Logger.logWarning("Failed to update city data", ex);
			}
		}
	}
	
	
}
