/*
 * Binds the child views of RefreshStations through the AndroidAnnotations view-change notifier.
 * The constructor registers this view with its own notifier. When inflation finishes, that
 * notifier calls onViewChanged, which looks up the five views by id and then tints the progress
 * view.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.widgets.WLProgressView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RefreshStations_ extends RefreshStations
    implements OnViewChangedListener {

  private boolean alreadyInflated_ = false;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


  public RefreshStations_(Context context, AttributeSet attrs) {
    super(context, attrs);
    init_();
  }

  @Override
  public void onFinishInflate() {
    // Makes sure the lookup pass runs only once, even if onFinishInflate is called again.
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      // View.findViewById is final and generic, so a View cannot implement HasViews itself: the
      // lookups go through this adapter.
      onViewChangedNotifier_.notifyViewChanged(new HasViews() {
        @Override
        public View findViewById(int id) {
          return RefreshStations_.this.findViewById(id);
        }
      });
    }
    super.onFinishInflate();
  }

  private void init_() {
    // Registration goes to a static current notifier, so this view's own notifier is swapped in
    // only while registering and the previous one is put back, which keeps other views'
    // registrations separate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    progressView = (WLProgressView) hasViews.findViewById(R.id.progress);
    layoutWrap = (LinearLayout) hasViews.findViewById(R.id.lbl_wrap);
    clockImage = (ImageView) hasViews.findViewById(R.id.clock_img);
    dateTimeLabel = (TextView) hasViews.findViewById(R.id.date_time_lbl);
    statusLabel = (TextView) hasViews.findViewById(R.id.status_lbl);
    {
      // Runs after all the lookups, because tintProgress uses progressView.
      tintProgress();
    }
  }
}
