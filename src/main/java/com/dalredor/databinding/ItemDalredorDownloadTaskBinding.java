/*
 * Inflates or binds the download-task row layout and exposes its six child views as public fields.
 * Both inflate overloads funnel into bind, which looks each child up by id in a fixed order and
 * stops at the first one that is absent. It reports the failure by that id's resource name rather
 * than returning a partly filled binding. The layout's root must be a LinearLayout, because bind
 * casts it.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

/**
 * Holds the views of item_dalredor_download_task. Every field is non-null once bind returns, so
 * callers need no null checks.
 */
public final class ItemDalredorDownloadTaskBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns the narrower LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView taskInfoLine;

  @NonNull
  public final ImageView taskPauseResume;

  @NonNull
  public final ImageView taskPoster;

  @NonNull
  public final ProgressBar taskProgress;

  @NonNull
  public final LinearLayout taskRowContent;

  @NonNull
  public final TextView taskTitle;

  private ItemDalredorDownloadTaskBinding(@NonNull LinearLayout rootView,
      @NonNull TextView taskInfoLine, @NonNull ImageView taskPauseResume,
      @NonNull ImageView taskPoster, @NonNull ProgressBar taskProgress,
      @NonNull LinearLayout taskRowContent, @NonNull TextView taskTitle) {
    this.rootView = rootView;
    this.taskInfoLine = taskInfoLine;
    this.taskPauseResume = taskPauseResume;
    this.taskPoster = taskPoster;
    this.taskProgress = taskProgress;
    this.taskRowContent = taskRowContent;
    this.taskTitle = taskTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDalredorDownloadTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout parameters from the XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDalredorDownloadTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view the layout root rather than the
    // parent. Passing the parent still lets its layout parameters be built. When attachToParent is
    // true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.item_dalredor_download_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDalredorDownloadTaskBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id for the error below.
    int id;
    missingId: {
      // The lookup order decides which id is reported when several are missing; if both
      // task_info_line and task_title are absent, the error names task_info_line.
      id = R.id.task_info_line;
      TextView taskInfoLine = ViewBindings.findChildViewById(rootView, id);
      if (taskInfoLine == null) {
        break missingId;
      }

      id = R.id.task_pause_resume;
      ImageView taskPauseResume = ViewBindings.findChildViewById(rootView, id);
      if (taskPauseResume == null) {
        break missingId;
      }

      id = R.id.task_poster;
      ImageView taskPoster = ViewBindings.findChildViewById(rootView, id);
      if (taskPoster == null) {
        break missingId;
      }

      id = R.id.task_progress;
      ProgressBar taskProgress = ViewBindings.findChildViewById(rootView, id);
      if (taskProgress == null) {
        break missingId;
      }

      id = R.id.task_row_content;
      LinearLayout taskRowContent = ViewBindings.findChildViewById(rootView, id);
      if (taskRowContent == null) {
        break missingId;
      }

      id = R.id.task_title;
      TextView taskTitle = ViewBindings.findChildViewById(rootView, id);
      if (taskTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, and only after all six
      // children were found.
      return new ItemDalredorDownloadTaskBinding((LinearLayout) rootView, taskInfoLine,
          taskPauseResume, taskPoster, taskProgress, taskRowContent, taskTitle);
    }
    // id still holds the id tried last, which is the missing one, since each break follows its
    // assignment directly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
