/*
 * Fans out CityProvider events to up to four optional listeners, and registers its relay with the
 * provider only while at least one of them is set. Provider callbacks reach CityCallbackRelay,
 * which holds the watcher weakly. On the main thread the relay notifies the watcher directly; from
 * other threads it posts a small task to UiThreadExecutor. Each setter updates registration at
 * once, so clearing the last listener removes the relay.
 */
package com.norvovio.core.cities;

import com.norvovio.core.cities.model.City;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WeakRunnable;

import org.androidannotations.api.UiThreadExecutor;

import java.lang.ref.WeakReference;

public class CityWatcher {
  private final CityProvider provider;
  /**
   * Each event goes to a fixed subset of these four fields, chosen in the notify methods below.
   */
  private OnChangeListener<City> cityListener;
  private OnChangeListener<CityProvider> citiesIndexListener;
  private OnChangeListener<CityProvider> providerListener;
  private CityProvider.CityListener listener;
  /**
   * Whether relay is currently added to provider, so each add or remove happens once per change of
   * state.
   */
  private boolean registered;
  /**
   * One relay per watcher, reused so that removeListener gets the same object that addListener was
   * given.
   */
  private final CityCallbackRelay relay;

  public CityWatcher(CityProvider provider) {
    this.provider = provider;
    this.relay = new CityCallbackRelay(this);
  }

  public void setCitiesIndexListener(OnChangeListener<CityProvider> citiesIndexListener) {
    this.citiesIndexListener = citiesIndexListener;
    updateRegistration();
  }

  public void setProviderListener(OnChangeListener<CityProvider> providerListener) {
    this.providerListener = providerListener;
    updateRegistration();
  }

  public void setListener(CityProvider.CityListener listener) {
    this.listener = listener;
    updateRegistration();
  }

  private void updateRegistration() {
    // Example: on a new watcher setListener(l) registers the relay, and a later setListener(null),
    // with the other three still null, unregisters it. Swapping one non-null listener for another
    // leaves registration unchanged.
    if (!registered && (cityListener != null || citiesIndexListener != null || providerListener != null || listener != null)) {
      provider.addListener(relay);
      registered = true;
    } else if (registered && (cityListener == null && citiesIndexListener == null && providerListener == null && listener == null)) {
      provider.removeListener(relay);
      registered = false;
    }
  }

  private void notifyCityChanged(City city) {
    if (cityListener != null) {
      // Order: cityListener, then providerListener, then listener.
      cityListener.onChange(city);
    }
    if (providerListener != null) {
      // providerListener gets the provider rather than the City, for both city and index changes.
      providerListener.onChange(provider);
    }
    if (listener != null) {
      listener.onCityChanged(city);
    }
  }

  private void notifyCityNotFound(String cityId) {
    // City-not-found goes only to the CityProvider.CityListener.
    if (listener != null) {
      listener.onCityNotFound(cityId);
    }
  }

  private void notifyCitiesIndexChanged() {
    if (citiesIndexListener != null) {
      citiesIndexListener.onChange(provider);
    }
    if (providerListener != null) {
      providerListener.onChange(provider);
    }
    if (listener != null) {
      listener.onCitiesIndexChanged();
    }
  }

  /**
   * Carries one event's payload to the main thread; run(Object) casts its argument to CityWatcher
   * and delivers.
   */
  private static class CityNotFoundTask extends WeakRunnable {
    private final String cityId;

    public CityNotFoundTask(CityWatcher obj, String cityId) {
      super(obj);
      this.cityId = cityId;
    }

    @Override
    public void run(Object obj) {
      deliver((CityWatcher) obj);
    }

    public void deliver(CityWatcher obj) {
      obj.notifyCityNotFound(cityId);
    }
  }

  private static class CityChangedTask extends WeakRunnable {
    private final City city;

    public CityChangedTask(CityWatcher obj, City city) {
      super(obj);
      this.city = city;
    }

    @Override
    public void run(Object obj) {
      deliver((CityWatcher) obj);
    }

    public void deliver(CityWatcher obj) {
      obj.notifyCityChanged(city);
    }
  }

  private static class CitiesIndexChangedTask extends WeakRunnable {
    public CitiesIndexChangedTask(CityWatcher obj) {
      super(obj);
    }

    @Override
    public void run(Object obj) {
      deliver((CityWatcher) obj);
    }

    public void deliver(CityWatcher obj) {
      obj.notifyCitiesIndexChanged();
    }
  }

  /**
   * Registered with the provider instead of the watcher and holds it weakly, so the relay does not
   * keep the watcher alive; after the watcher is collected, events are dropped.
   */
  private static class CityCallbackRelay implements CityProvider.CityListener {
    private WeakReference<CityWatcher> owner;

    public CityCallbackRelay(CityWatcher owner) {
      this.owner = new WeakReference<>(owner);
    }

    @Override
    public void onCityChanged(City city) {
      CityWatcher obj = owner.get();
      if (obj != null) {
        // On the main thread the event is delivered at once. From any other thread it is wrapped
        // in a task and handed to UiThreadExecutor.runTask instead of running on the calling thread.
        if (ViewUtils.isMainThread()) {
          obj.notifyCityChanged(city);
        } else {
          UiThreadExecutor.runTask("", new CityChangedTask(obj, city), 0L);
        }
      }
    }

    @Override
    public void onCityNotFound(String cityRequested) {
      final CityWatcher obj = owner.get();
      if (obj != null) {
        if (ViewUtils.isMainThread()) {
          obj.notifyCityNotFound(cityRequested);
        } else {
          UiThreadExecutor.runTask("", new CityNotFoundTask(obj, cityRequested), 0L);
        }
      }
    }

    @Override
    public void onCitiesIndexChanged() {
      final CityWatcher obj = owner.get();
      if (obj != null) {
        if (ViewUtils.isMainThread()) {
          obj.notifyCitiesIndexChanged();
        } else {
          UiThreadExecutor.runTask("", new CitiesIndexChangedTask(obj), 0L);
        }
      }
    }
  }
}
