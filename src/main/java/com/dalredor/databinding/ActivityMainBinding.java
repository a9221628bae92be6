/*
 * Gives typed access to the views of the main activity layout, so callers can reach them without
 * repeated lookups. Both inflate overloads inflate the layout and pass its root to bind. bind
 * finds each required child by ID, then hands all of them, with the root, to the private
 * constructor, which stores them in final fields. Every lookup must succeed. The first ID not
 * found stops the process, and a NullPointerException naming that ID is thrown. The layout root
 * must be a DrawerLayout, because bind casts it to one and exposes it as both the private root and
 * the public rootDrawer field.
 */
package com.dalredor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalredor.R;

/**
 * Instances come only from bind, because the constructor is private. A caller that holds an
 * instance therefore knows that every non-null field was resolved from the same view tree.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the same object as rootDrawer, because bind passes the cast root for both. It stays
   * private so that getRoot is the ViewBinding way to reach it.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Each field's declared type is the type the matching lookup in bind is assigned to. If the
   * layout changes a view's class, bind fails with a ClassCastException at that lookup instead of
   * returning a binding, so keep this type, the constructor parameter and the local in bind in
   * step.
   */
  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final ImageButton btnSearch;

  @NonNull
  public final FrameLayout contentHost;

  @NonNull
  public final ImageView drawerChevronCategories;

  @NonNull
  public final ImageView drawerChevronMovieGenres;

  @NonNull
  public final ImageView drawerChevronSeriesGenres;

  @NonNull
  public final TextView drawerItemAccount;

  /**
   * This is a LinearLayout, while the drawer entries around it are TextViews. When changing a
   * drawer entry, check its type here and in bind, because neighbouring rows do not share a type.
   */
  @NonNull
  public final LinearLayout drawerItemArchive;

  @NonNull
  public final TextView drawerItemBoxOffice;

  @NonNull
  public final LinearLayout drawerItemBuySubscription;

  @NonNull
  public final TextView drawerItemFaq;

  @NonNull
  public final LinearLayout drawerItemHome;

  @NonNull
  public final LinearLayout drawerItemLists;

  @NonNull
  public final TextView drawerItemListsArchive;

  @NonNull
  public final TextView drawerItemTop250Movies;

  @NonNull
  public final TextView drawerItemTop250Series;

  @NonNull
  public final TextView drawerLinkCatAll;

  @NonNull
  public final TextView drawerLinkCatAnimations;

  @NonNull
  public final TextView drawerLinkCatDocuments;

  @NonNull
  public final TextView drawerLinkCatMovies;

  @NonNull
  public final TextView drawerLinkCatSeries;

  @NonNull
  public final TextView drawerLinkMovieAction;

  @NonNull
  public final TextView drawerLinkMovieComedy;

  @NonNull
  public final TextView drawerLinkMovieDrama;

  @NonNull
  public final TextView drawerLinkMovieRomance;

  @NonNull
  public final TextView drawerLinkMovieThriller;

  @NonNull
  public final TextView drawerLinkSeriesAction;

  @NonNull
  public final TextView drawerLinkSeriesComedy;

  @NonNull
  public final TextView drawerLinkSeriesCrime;

  @NonNull
  public final TextView drawerLinkSeriesDrama;

  @NonNull
  public final TextView drawerLinkSeriesScifi;

  @NonNull
  public final ImageView drawerLogo;

  @NonNull
  public final LinearLayout drawerSubCategories;

  @NonNull
  public final LinearLayout drawerSubMovieGenres;

  @NonNull
  public final LinearLayout drawerSubSeriesGenres;

  @NonNull
  public final TextView drawerVersionText;

  @NonNull
  public final LinearLayout headerActions;

  @NonNull
  public final FrameLayout headerMenuSlot;

  /**
   * This is a FrameLayout resolved by ID like the other containers. The binding only stores the
   * reference and does not add or manage anything inside it.
   */
  @NonNull
  public final FrameLayout homeFragmentContainer;

  @NonNull
  public final ProgressBar homeProgress;

  @NonNull
  public final Button homeRetryBtn;

  @NonNull
  public final TextView homeStatusText;

  @NonNull
  public final TextView homeTitleText;

  @NonNull
  public final LinearLayout mainContent;

  /**
   * The binding returns this RecyclerView as found. No adapter or layout manager is attached here,
   * so the caller must set them up before the list can show anything.
   */
  @NonNull
  public final RecyclerView menuList;

  @NonNull
  public final ScrollView rightDrawer;

  /**
   * This field is not found by ID. bind casts the root view itself to DrawerLayout and stores it
   * here, so rootDrawer == getRoot() is always true for a built binding.
   */
  @NonNull
  public final DrawerLayout rootDrawer;

  @NonNull
  public final ImageView splashLogo;

  @NonNull
  public final LinearLayout tabAccount;

  @NonNull
  public final ImageView tabAccountIcon;

  @NonNull
  public final TextView tabAccountLabel;

  @NonNull
  public final LinearLayout tabArchive;

  @NonNull
  public final ImageView tabArchiveIcon;

  @NonNull
  public final TextView tabArchiveLabel;

  @NonNull
  public final LinearLayout tabDownload;

  @NonNull
  public final ImageView tabDownloadIcon;

  @NonNull
  public final TextView tabDownloadLabel;

  @NonNull
  public final LinearLayout tabHome;

  @NonNull
  public final ImageView tabHomeIcon;

  @NonNull
  public final TextView tabHomeLabel;

  @NonNull
  public final LinearLayout tabLists;

  @NonNull
  public final ImageView tabListsIcon;

  @NonNull
  public final TextView tabListsLabel;

  @NonNull
  public final TextView tabPlaceholderText;

  /**
   * This is the last field in the order used by the constructor and bind. New views should be
   * added to the field list, the constructor parameters, the assignments and the bind call
   * together.
   */
  @NonNull
  public final ConstraintLayout topHeader;

  /**
   * The parameters are positional and many neighbours share a type, such as the long run of
   * TextViews. Swapping two of them in the bind call would still compile but would bind each field
   * to the other's view, so keep the argument order identical to this list.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout bottomNav,
      @NonNull ImageButton btnMenu, @NonNull ImageButton btnSearch, @NonNull FrameLayout contentHost,
      @NonNull ImageView drawerChevronCategories, @NonNull ImageView drawerChevronMovieGenres,
      @NonNull ImageView drawerChevronSeriesGenres, @NonNull TextView drawerItemAccount,
      @NonNull LinearLayout drawerItemArchive, @NonNull TextView drawerItemBoxOffice,
      @NonNull LinearLayout drawerItemBuySubscription, @NonNull TextView drawerItemFaq,
      @NonNull LinearLayout drawerItemHome, @NonNull LinearLayout drawerItemLists,
      @NonNull TextView drawerItemListsArchive, @NonNull TextView drawerItemTop250Movies,
      @NonNull TextView drawerItemTop250Series, @NonNull TextView drawerLinkCatAll,
      @NonNull TextView drawerLinkCatAnimations, @NonNull TextView drawerLinkCatDocuments,
      @NonNull TextView drawerLinkCatMovies, @NonNull TextView drawerLinkCatSeries,
      @NonNull TextView drawerLinkMovieAction, @NonNull TextView drawerLinkMovieComedy,
      @NonNull TextView drawerLinkMovieDrama, @NonNull TextView drawerLinkMovieRomance,
      @NonNull TextView drawerLinkMovieThriller, @NonNull TextView drawerLinkSeriesAction,
      @NonNull TextView drawerLinkSeriesComedy, @NonNull TextView drawerLinkSeriesCrime,
      @NonNull TextView drawerLinkSeriesDrama, @NonNull TextView drawerLinkSeriesScifi,
      @NonNull ImageView drawerLogo, @NonNull LinearLayout drawerSubCategories,
      @NonNull LinearLayout drawerSubMovieGenres, @NonNull LinearLayout drawerSubSeriesGenres,
      @NonNull TextView drawerVersionText, @NonNull LinearLayout headerActions,
      @NonNull FrameLayout headerMenuSlot, @NonNull FrameLayout homeFragmentContainer,
      @NonNull ProgressBar homeProgress, @NonNull Button homeRetryBtn,
      @NonNull TextView homeStatusText, @NonNull TextView homeTitleText,
      @NonNull LinearLayout mainContent, @NonNull RecyclerView menuList,
      @NonNull ScrollView rightDrawer, @NonNull DrawerLayout rootDrawer,
      @NonNull ImageView splashLogo, @NonNull LinearLayout tabAccount,
      @NonNull ImageView tabAccountIcon, @NonNull TextView tabAccountLabel,
      @NonNull LinearLayout tabArchive, @NonNull ImageView tabArchiveIcon,
      @NonNull TextView tabArchiveLabel, @NonNull LinearLayout tabDownload,
      @NonNull ImageView tabDownloadIcon, @NonNull TextView tabDownloadLabel,
      @NonNull LinearLayout tabHome, @NonNull ImageView tabHomeIcon,
      @NonNull TextView tabHomeLabel, @NonNull LinearLayout tabLists,
      @NonNull ImageView tabListsIcon, @NonNull TextView tabListsLabel,
      @NonNull TextView tabPlaceholderText, @NonNull ConstraintLayout topHeader) {
    // Only reference assignment happens here. No listener, text or visibility is touched, so a
    // freshly built binding leaves every view as the layout defined it.
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnMenu = btnMenu;
    this.btnSearch = btnSearch;
    this.contentHost = contentHost;
    this.drawerChevronCategories = drawerChevronCategories;
    this.drawerChevronMovieGenres = drawerChevronMovieGenres;
    this.drawerChevronSeriesGenres = drawerChevronSeriesGenres;
    this.drawerItemAccount = drawerItemAccount;
    this.drawerItemArchive = drawerItemArchive;
    this.drawerItemBoxOffice = drawerItemBoxOffice;
    this.drawerItemBuySubscription = drawerItemBuySubscription;
    this.drawerItemFaq = drawerItemFaq;
    this.drawerItemHome = drawerItemHome;
    this.drawerItemLists = drawerItemLists;
    this.drawerItemListsArchive = drawerItemListsArchive;
    this.drawerItemTop250Movies = drawerItemTop250Movies;
    this.drawerItemTop250Series = drawerItemTop250Series;
    this.drawerLinkCatAll = drawerLinkCatAll;
    this.drawerLinkCatAnimations = drawerLinkCatAnimations;
    this.drawerLinkCatDocuments = drawerLinkCatDocuments;
    this.drawerLinkCatMovies = drawerLinkCatMovies;
    this.drawerLinkCatSeries = drawerLinkCatSeries;
    this.drawerLinkMovieAction = drawerLinkMovieAction;
    this.drawerLinkMovieComedy = drawerLinkMovieComedy;
    this.drawerLinkMovieDrama = drawerLinkMovieDrama;
    this.drawerLinkMovieRomance = drawerLinkMovieRomance;
    this.drawerLinkMovieThriller = drawerLinkMovieThriller;
    this.drawerLinkSeriesAction = drawerLinkSeriesAction;
    this.drawerLinkSeriesComedy = drawerLinkSeriesComedy;
    this.drawerLinkSeriesCrime = drawerLinkSeriesCrime;
    this.drawerLinkSeriesDrama = drawerLinkSeriesDrama;
    this.drawerLinkSeriesScifi = drawerLinkSeriesScifi;
    this.drawerLogo = drawerLogo;
    this.drawerSubCategories = drawerSubCategories;
    this.drawerSubMovieGenres = drawerSubMovieGenres;
    this.drawerSubSeriesGenres = drawerSubSeriesGenres;
    this.drawerVersionText = drawerVersionText;
    this.headerActions = headerActions;
    this.headerMenuSlot = headerMenuSlot;
    this.homeFragmentContainer = homeFragmentContainer;
    this.homeProgress = homeProgress;
    this.homeRetryBtn = homeRetryBtn;
    this.homeStatusText = homeStatusText;
    this.homeTitleText = homeTitleText;
    this.mainContent = mainContent;
    this.menuList = menuList;
    this.rightDrawer = rightDrawer;
    this.rootDrawer = rootDrawer;
    this.splashLogo = splashLogo;
    this.tabAccount = tabAccount;
    this.tabAccountIcon = tabAccountIcon;
    this.tabAccountLabel = tabAccountLabel;
    this.tabArchive = tabArchive;
    this.tabArchiveIcon = tabArchiveIcon;
    this.tabArchiveLabel = tabArchiveLabel;
    this.tabDownload = tabDownload;
    this.tabDownloadIcon = tabDownloadIcon;
    this.tabDownloadLabel = tabDownloadLabel;
    this.tabHome = tabHome;
    this.tabHomeIcon = tabHomeIcon;
    this.tabHomeLabel = tabHomeLabel;
    this.tabLists = tabLists;
    this.tabListsIcon = tabListsIcon;
    this.tabListsLabel = tabListsLabel;
    this.tabPlaceholderText = tabPlaceholderText;
    this.topHeader = topHeader;
  }

  /**
   * Narrows ViewBinding's View return type to DrawerLayout, so callers can use drawer methods on
   * the root without casting.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent, so the inflated root gets no layout parameters from a container. This
   * suits a root that will become an activity's content view rather than a child of an existing
   * group.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With attachToParent true and a null
   * parent, the addView call below throws a NullPointerException after inflation.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is requested. That way the returned
    // view is the layout's own DrawerLayout root rather than the parent, which bind needs for its
    // root cast. The parent is still passed so the root's layout parameters are made for that
    // parent's type.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Attaching happens here, after inflation, so the binding's root is added as the parent's last
    // child.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach. If a required view is missing, the exception leaves the root
    // already added to parent.
    return bind(root);
  }

  /**
   * Takes an already inflated tree whose root is a DrawerLayout holding every listed ID. It
   * returns a complete binding or throws; it never returns a binding with missing views.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // This labeled block lets each failed lookup jump past the return to the error code below. At
    // that point id still holds the ID that was being looked up, which the message then names.
    missingId: {
      // Lookups run in this fixed order, so only the first missing ID is reported. For example, if
      // both btn_menu and drawer_logo are absent, the exception names btn_menu and drawer_logo is
      // never tried.
      id = R.id.bottom_nav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      // Each step follows the same pattern: set id first, then look up, then break on null.
      // Setting id before the lookup is what makes the error message name the right view.
      id = R.id.btn_menu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.content_host;
      FrameLayout contentHost = ViewBindings.findChildViewById(rootView, id);
      if (contentHost == null) {
        break missingId;
      }

      // The chevron lookups use ImageView, so a layout that changes these to another ImageView
      // subclass still binds, but any non-ImageView type fails the cast.
      id = R.id.drawer_chevron_categories;
      ImageView drawerChevronCategories = ViewBindings.findChildViewById(rootView, id);
      if (drawerChevronCategories == null) {
        break missingId;
      }

      id = R.id.drawer_chevron_movie_genres;
      ImageView drawerChevronMovieGenres = ViewBindings.findChildViewById(rootView, id);
      if (drawerChevronMovieGenres == null) {
        break missingId;
      }

      id = R.id.drawer_chevron_series_genres;
      ImageView drawerChevronSeriesGenres = ViewBindings.findChildViewById(rootView, id);
      if (drawerChevronSeriesGenres == null) {
        break missingId;
      }

      id = R.id.drawer_item_account;
      TextView drawerItemAccount = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemAccount == null) {
        break missingId;
      }

      // Unlike the TextView entries before and after it, this lookup expects a LinearLayout.
      id = R.id.drawer_item_archive;
      LinearLayout drawerItemArchive = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemArchive == null) {
        break missingId;
      }

      id = R.id.drawer_item_box_office;
      TextView drawerItemBoxOffice = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemBoxOffice == null) {
        break missingId;
      }

      id = R.id.drawer_item_buy_subscription;
      LinearLayout drawerItemBuySubscription = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemBuySubscription == null) {
        break missingId;
      }

      id = R.id.drawer_item_faq;
      TextView drawerItemFaq = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemFaq == null) {
        break missingId;
      }

      id = R.id.drawer_item_home;
      LinearLayout drawerItemHome = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemHome == null) {
        break missingId;
      }

      id = R.id.drawer_item_lists;
      LinearLayout drawerItemLists = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemLists == null) {
        break missingId;
      }

      id = R.id.drawer_item_lists_archive;
      TextView drawerItemListsArchive = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemListsArchive == null) {
        break missingId;
      }

      // The resource names here contain the digits "250" while the field names use "Top250". The
      // mapping from resource name to field name is kept by this line, not derived.
      id = R.id.drawer_item_top250_movies;
      TextView drawerItemTop250Movies = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemTop250Movies == null) {
        break missingId;
      }

      id = R.id.drawer_item_top250_series;
      TextView drawerItemTop250Series = ViewBindings.findChildViewById(rootView, id);
      if (drawerItemTop250Series == null) {
        break missingId;
      }

      id = R.id.drawer_link_cat_all;
      TextView drawerLinkCatAll = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkCatAll == null) {
        break missingId;
      }

      id = R.id.drawer_link_cat_animations;
      TextView drawerLinkCatAnimations = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkCatAnimations == null) {
        break missingId;
      }

      id = R.id.drawer_link_cat_documents;
      TextView drawerLinkCatDocuments = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkCatDocuments == null) {
        break missingId;
      }

      id = R.id.drawer_link_cat_movies;
      TextView drawerLinkCatMovies = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkCatMovies == null) {
        break missingId;
      }

      id = R.id.drawer_link_cat_series;
      TextView drawerLinkCatSeries = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkCatSeries == null) {
        break missingId;
      }

      id = R.id.drawer_link_movie_action;
      TextView drawerLinkMovieAction = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkMovieAction == null) {
        break missingId;
      }

      id = R.id.drawer_link_movie_comedy;
      TextView drawerLinkMovieComedy = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkMovieComedy == null) {
        break missingId;
      }

      id = R.id.drawer_link_movie_drama;
      TextView drawerLinkMovieDrama = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkMovieDrama == null) {
        break missingId;
      }

      id = R.id.drawer_link_movie_romance;
      TextView drawerLinkMovieRomance = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkMovieRomance == null) {
        break missingId;
      }

      id = R.id.drawer_link_movie_thriller;
      TextView drawerLinkMovieThriller = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkMovieThriller == null) {
        break missingId;
      }

      id = R.id.drawer_link_series_action;
      TextView drawerLinkSeriesAction = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkSeriesAction == null) {
        break missingId;
      }

      id = R.id.drawer_link_series_comedy;
      TextView drawerLinkSeriesComedy = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkSeriesComedy == null) {
        break missingId;
      }

      id = R.id.drawer_link_series_crime;
      TextView drawerLinkSeriesCrime = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkSeriesCrime == null) {
        break missingId;
      }

      id = R.id.drawer_link_series_drama;
      TextView drawerLinkSeriesDrama = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkSeriesDrama == null) {
        break missingId;
      }

      id = R.id.drawer_link_series_scifi;
      TextView drawerLinkSeriesScifi = ViewBindings.findChildViewById(rootView, id);
      if (drawerLinkSeriesScifi == null) {
        break missingId;
      }

      id = R.id.drawer_logo;
      ImageView drawerLogo = ViewBindings.findChildViewById(rootView, id);
      if (drawerLogo == null) {
        break missingId;
      }

      // The three sub-container lookups follow the link lookups. A missing link view is therefore
      // reported before a missing container, even if the container appears first in the layout.
      id = R.id.drawer_sub_categories;
      LinearLayout drawerSubCategories = ViewBindings.findChildViewById(rootView, id);
      if (drawerSubCategories == null) {
        break missingId;
      }

      id = R.id.drawer_sub_movie_genres;
      LinearLayout drawerSubMovieGenres = ViewBindings.findChildViewById(rootView, id);
      if (drawerSubMovieGenres == null) {
        break missingId;
      }

      id = R.id.drawer_sub_series_genres;
      LinearLayout drawerSubSeriesGenres = ViewBindings.findChildViewById(rootView, id);
      if (drawerSubSeriesGenres == null) {
        break missingId;
      }

      id = R.id.drawer_version_text;
      TextView drawerVersionText = ViewBindings.findChildViewById(rootView, id);
      if (drawerVersionText == null) {
        break missingId;
      }

      id = R.id.header_actions;
      LinearLayout headerActions = ViewBindings.findChildViewById(rootView, id);
      if (headerActions == null) {
        break missingId;
      }

      id = R.id.header_menu_slot;
      FrameLayout headerMenuSlot = ViewBindings.findChildViewById(rootView, id);
      if (headerMenuSlot == null) {
        break missingId;
      }

      id = R.id.home_fragment_container;
      FrameLayout homeFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeFragmentContainer == null) {
        break missingId;
      }

      // This lookup expects a ProgressBar and the next expects a Button. These are the only
      // lookups of those types, so a layout change to either view class shows up as a cast failure
      // here.
      id = R.id.home_progress;
      ProgressBar homeProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeProgress == null) {
        break missingId;
      }

      id = R.id.home_retry_btn;
      Button homeRetryBtn = ViewBindings.findChildViewById(rootView, id);
      if (homeRetryBtn == null) {
        break missingId;
      }

      id = R.id.home_status_text;
      TextView homeStatusText = ViewBindings.findChildViewById(rootView, id);
      if (homeStatusText == null) {
        break missingId;
      }

      id = R.id.home_title_text;
      TextView homeTitleText = ViewBindings.findChildViewById(rootView, id);
      if (homeTitleText == null) {
        break missingId;
      }

      id = R.id.main_content;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      // This expects a RecyclerView from the androidx library. A view of the same name from a
      // different RecyclerView class would fail the cast.
      id = R.id.menu_list;
      RecyclerView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      id = R.id.right_drawer;
      ScrollView rightDrawer = ViewBindings.findChildViewById(rootView, id);
      if (rightDrawer == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because the lookups above search under rootView
      // and the root is not one of its own children. If the root is not a DrawerLayout, a
      // ClassCastException is thrown here, but only after the preceding lookups have all
      // succeeded.
      DrawerLayout rootDrawer = (DrawerLayout) rootView;

      // Lookups resume after the root cast. Any missing ID from here on is reported only when the
      // root already passed as a DrawerLayout.
      id = R.id.splash_logo;
      ImageView splashLogo = ViewBindings.findChildViewById(rootView, id);
      if (splashLogo == null) {
        break missingId;
      }

      // Each tab is looked up as a container, an icon and a label in that order, for all five
      // tabs. A missing icon is therefore reported before its label.
      id = R.id.tab_account;
      LinearLayout tabAccount = ViewBindings.findChildViewById(rootView, id);
      if (tabAccount == null) {
        break missingId;
      }

      id = R.id.tab_account_icon;
      ImageView tabAccountIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabAccountIcon == null) {
        break missingId;
      }

      id = R.id.tab_account_label;
      TextView tabAccountLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabAccountLabel == null) {
        break missingId;
      }

      id = R.id.tab_archive;
      LinearLayout tabArchive = ViewBindings.findChildViewById(rootView, id);
      if (tabArchive == null) {
        break missingId;
      }

      id = R.id.tab_archive_icon;
      ImageView tabArchiveIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabArchiveIcon == null) {
        break missingId;
      }

      id = R.id.tab_archive_label;
      TextView tabArchiveLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabArchiveLabel == null) {
        break missingId;
      }

      id = R.id.tab_download;
      LinearLayout tabDownload = ViewBindings.findChildViewById(rootView, id);
      if (tabDownload == null) {
        break missingId;
      }

      id = R.id.tab_download_icon;
      ImageView tabDownloadIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabDownloadIcon == null) {
        break missingId;
      }

      id = R.id.tab_download_label;
      TextView tabDownloadLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabDownloadLabel == null) {
        break missingId;
      }

      id = R.id.tab_home;
      LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tab_home_icon;
      ImageView tabHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabHomeIcon == null) {
        break missingId;
      }

      id = R.id.tab_home_label;
      TextView tabHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabHomeLabel == null) {
        break missingId;
      }

      id = R.id.tab_lists;
      LinearLayout tabLists = ViewBindings.findChildViewById(rootView, id);
      if (tabLists == null) {
        break missingId;
      }

      id = R.id.tab_lists_icon;
      ImageView tabListsIcon = ViewBindings.findChildViewById(rootView, id);
      if (tabListsIcon == null) {
        break missingId;
      }

      id = R.id.tab_lists_label;
      TextView tabListsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tabListsLabel == null) {
        break missingId;
      }

      // This is the only tab-related view that is not part of a container, icon and label triple.
      id = R.id.tab_placeholder_text;
      TextView tabPlaceholderText = ViewBindings.findChildViewById(rootView, id);
      if (tabPlaceholderText == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means every ID was found.
      id = R.id.top_header;
      ConstraintLayout topHeader = ViewBindings.findChildViewById(rootView, id);
      if (topHeader == null) {
        break missingId;
      }

      // The root is cast again for the private field. It passes, because the same cast already
      // succeeded when rootDrawer was set.
      return new ActivityMainBinding((DrawerLayout) rootView, bottomNav, btnMenu, btnSearch,
          contentHost, drawerChevronCategories, drawerChevronMovieGenres,
          drawerChevronSeriesGenres, drawerItemAccount, drawerItemArchive, drawerItemBoxOffice,
          drawerItemBuySubscription, drawerItemFaq, drawerItemHome, drawerItemLists,
          drawerItemListsArchive, drawerItemTop250Movies, drawerItemTop250Series,
          drawerLinkCatAll, drawerLinkCatAnimations, drawerLinkCatDocuments, drawerLinkCatMovies,
          drawerLinkCatSeries, drawerLinkMovieAction, drawerLinkMovieComedy, drawerLinkMovieDrama,
          drawerLinkMovieRomance, drawerLinkMovieThriller, drawerLinkSeriesAction,
          drawerLinkSeriesComedy, drawerLinkSeriesCrime, drawerLinkSeriesDrama,
          drawerLinkSeriesScifi, drawerLogo, drawerSubCategories, drawerSubMovieGenres,
          drawerSubSeriesGenres, drawerVersionText, headerActions, headerMenuSlot,
          homeFragmentContainer, homeProgress, homeRetryBtn, homeStatusText, homeTitleText,
          mainContent, menuList, rightDrawer, rootDrawer, splashLogo, tabAccount, tabAccountIcon,
          tabAccountLabel, tabArchive, tabArchiveIcon, tabArchiveLabel, tabDownload,
          tabDownloadIcon, tabDownloadLabel, tabHome, tabHomeIcon, tabHomeLabel, tabLists,
          tabListsIcon, tabListsLabel, tabPlaceholderText, topHeader);
    }
    // This line runs only after a break. getResourceName turns the numeric id into its
    // "package:id/name" form, for example "package:id/btn_menu", so the message shows a readable
    // name rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled as a NullPointerException, not a custom type. A caller that
    // wants to recover from a layout mismatch has to catch that exception type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
